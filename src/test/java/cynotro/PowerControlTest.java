/*
 * Tests power-limit control on a simulated BMC. A limit is set, read back, changed and removed in
 * three ways. The tests check the completion codes returned for bad requests, the correction time
 * the plug-in adjusts when the BMC rejects it, and the power draw range, which the plug-in finds
 * by trying limits on the BMC and searches again when the BMC's bounds move. Configured bounds and
 * search steps come from CynoTroConfig.xml, which one test replaces with a modified copy.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import dcmhost.HostExample.Reply;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowerControlTest extends PluginHost {

    /**
     * Reads the current policy through the control view and returns only its limit in watts.
     */
    private static int limit(Node node) throws Exception {
        ControlPolicy policy = ok(node.control::getNodePowerControlPolicy);
        return policy.getLimit();
    }

    @Test
    void powerLimitIsSetReadBackChangedAndRemoved() throws Exception {
        Node node = node("127.0.0.1").connected();
        ok(handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(300)));
        assertEquals(300, limit(node));
        // limitActive on the BMC shows the plug-in activated the limit and did not just store it.
        assertTrue(node.bmc.limitActive);

        // The Ex form is accepted with ENTIRE_PLATFORM, unlike the INBAND domain that ConnectTest
        // expects to be unsupported.
        ok(handler -> node.control.setNodePowerControlPolicyEx(handler, new ControlPolicy(250),
                StatisticsDomainId.ENTIRE_PLATFORM));
        assertEquals(250, limit(node));
        assertTrue(node.bmc.limitActive);

        // Each of the three removal requests is checked on its own, with a 300 W limit set again
        // before the second and the third.
        ok(node.control::removeNodePowerControlPolicy);
        assertFalse(node.bmc.limitActive);
        ok(handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(300)));
        ok(handler -> node.control.removeNodePowerControlPolicyEx(handler, StatisticsDomainId.ENTIRE_PLATFORM));
        assertFalse(node.bmc.limitActive);
        ok(handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(300)));
        ok(node.control::clearAllNodePowerControlPolicies);
        assertFalse(node.bmc.limitActive);
    }

    @Test
    void powerLimitErrors() throws Exception {
        Node node = node("127.0.0.1").connected();
        // No limit has been set on this fresh BMC, so the read fails. The completion code is
        // masked with 0xFF so that a signed byte compares as unsigned: a byte of -128 gives 128,
        // which is 0x80.
        assertEquals(0x80, fails(PluginOperationFailedException.class, node.control::getNodePowerControlPolicy)
                .getOperationFailureCompletionCode() & 0xFF);

        // 5000 W lies outside the limits this BMC accepts, so the set fails with completion code
        // 0x84, which the plug-in reports as POWER_LIMIT_OUT_OF_RANGE.
        PluginOperationFailedException outOfRange = fails(PluginOperationFailedException.class,
                handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(5000)));
        assertEquals(0x84, outOfRange.getOperationFailureCompletionCode() & 0xFF);
        assertEquals(PluginOperationFailureReason.POWER_LIMIT_OUT_OF_RANGE, outOfRange.getOperationFailureReason());

        // a node manager that never connected has not found the power-limit capability
        assertEquals("Power control is not supported", fails(PluginOperationFailedException.class,
                node("127.0.0.2").control::getNodePowerControlPolicy).getMessage());

        ok(node.mgmt::disconnect);
        // After disconnect, the same set that worked earlier fails with a communication error.
        fails(PluginCommunicationException.class,
                handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(300)));
    }

    @Test
    void correctionTimeRejectedByTheBmcIsDoubledForTheRequestedLimit() throws Exception {
        Node node = node("127.0.0.1").connected();
        // the BMC holds a 200 W policy whose correction time (500 ms) is below what it accepts
        node.bmc.limitSet = true;
        node.bmc.powerLimit = 200;
        node.bmc.correctionTimeMs = 500;
        node.bmc.samplingPeriod = 1000;
        ok(handler -> node.control.setNodePowerControlPolicy(handler, new ControlPolicy(300)));
        assertEquals(300, node.bmc.powerLimit);
        // The 500 ms correction time ends up as 1000 ms, twice 500, and the new 300 W limit is
        // stored.
        assertEquals(1000, node.bmc.correctionTimeMs);
    }

    private static PowerDrawRange range(Node node) throws Exception {
        return ok(handler -> node.control.getNodePowerDrawRange(handler, StatisticsDomainId.ENTIRE_PLATFORM));
    }

    @Test
    void powerDrawRangeIsFoundByTrialAndFollowsTheBmc() throws Exception {
        Node node = node("127.0.0.1").connected();
        PowerDrawRange range = range(node);
        assertEquals(120, range.minPowerDraw);
        assertEquals(450, range.maxPowerDraw);
        // A second request must give the same 120 to 450 W range as the first.
        range = range(node);
        assertEquals(120, range.minPowerDraw);
        assertEquals(450, range.maxPowerDraw);

        node.bmc.minPowerLimit = 150;
        node.bmc.maxPowerLimit = 400;
        // After the BMC's bounds move to 150 and 400 W, the next request follows them, so the
        // earlier range is not simply returned again.
        range = range(node);
        assertEquals(150, range.minPowerDraw);
        assertEquals(400, range.maxPowerDraw);

        // one end no longer accepted: only that end is searched again
        node.bmc.minPowerLimit = 170;
        assertEquals(170, range(node).minPowerDraw);
        node.bmc.maxPowerLimit = 380;
        range = range(node);
        assertEquals(170, range.minPowerDraw);
        assertEquals(380, range.maxPowerDraw);

        // An empty PowerDrawRange is sent to setNodePowerDrawRange, and the reply only has to
        // carry no error.
        Reply unchanged = call(handler -> node.control.setNodePowerDrawRange(handler, new PowerDrawRange()));
        assertNull(unchanged.error);
    }

    @Test
    void minimumIsSearchedAgainWithTheConfiguredUpStep(@TempDir Path dcm) throws Exception {
        Path plugins = Files.createDirectories(dcm.resolve("bin/plugins"));
        // The copy changes the attribute only when the exact text upStep="10" is present;
        // otherwise the file is copied unchanged and the second assertion below tests the default
        // step.
        Files.writeString(plugins.resolve("CynoTroConfig.xml"),
                Files.readString(Paths.get("CynoTroConfig.xml")).replace(" upStep=\"10\"", " upStep=\"5\""));
        withPluginConfiguredIn(dcm, () -> {
            Node node = node("127.0.0.1").connected();
            // Before the BMC changes, the minimum is still 120. With the step of 5, the search is
            // expected to land exactly on the new 123 W minimum.
            assertEquals(120, range(node).minPowerDraw);
            node.bmc.minPowerLimit = 123;
            assertEquals(123, range(node).minPowerDraw);
        });
    }

    @Test
    void powerDrawRangeAtAndBeyondTheConfiguredBounds() throws Exception {
        // the configured maximum (1000 W) itself is never tried
        Node wide = node("127.0.0.1");
        wide.bmc.maxPowerLimit = 2000;
        wide.connected();
        // With the BMC accepting up to 2000 W, the maximum found is 999, one below the configured
        // 1000 W.
        assertEquals(999, range(wide).maxPowerDraw);

        Node none = node("127.0.0.2");
        // Even the BMC's lowest accepted limit, 2000 W, is above the configured maximum, so no
        // range can be found and the request fails as an operation.
        none.bmc.minPowerLimit = 2000;
        none.bmc.maxPowerLimit = 3000;
        none.connected();
        fails(PluginOperationFailedException.class,
                handler -> none.control.getNodePowerDrawRange(handler, StatisticsDomainId.ENTIRE_PLATFORM));
    }
}
