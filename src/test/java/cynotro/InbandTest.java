/*
 * Tests the OSMgmt view of a node, whose data comes from a simulated operating system reached
 * inband. The session opens during connect when the node properties carry INBAND_ settings, and it
 * closes on disconnect. Without those settings, every OS request fails with a fixed message.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import dcmhost.HostExample;
import dcmhost.HostExample.Request;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import ni.inband.SimulatedOs;

import org.junit.jupiter.api.Test;

class InbandTest extends PluginHost {

    /**
     * Builds on HostExample.nodeProperties, so the BMC and the inband OS share one address. Only
     * the OS type differs between the tests that use it.
     */
    private static Properties inband(String address, String osType) {
        Properties properties = HostExample.nodeProperties(address, "admin", "admin");
        properties.setProperty("INBAND_ADDRESS", address);
        properties.setProperty("INBAND_USERNAME", "root");
        properties.setProperty("INBAND_PASSWORD", "root");
        properties.setProperty("INBAND_OS_TYPE", osType);
        return properties;
    }

    @Test
    void inbandSessionOpensOnConnectAndAnswersFromTheNodeOs() throws Exception {
        // The simulated OS and the node properties must name the same SSH port, 2222 here, so both
        // sides are set before connect.
        SimulatedOs os = SimulatedOs.at("127.0.0.1");
        os.sshPort = "2222";
        Properties properties = inband("127.0.0.1", "Linux");
        properties.setProperty("INBAND_SSH_PORT", "2222");
        Node node = new Node("127.0.0.1", properties).connected();
        NodeCapabilities capabilities = ok(node.mgmt::getNodeCapabilities);
        // The CPU-utilisation capability appears only when the inband session is open, and this
        // node was connected with inband settings.
        assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));

        assertEquals(Map.of("estimatedPowerWatts", 180), ok(node.os::getEstimationData));
        assertEquals(35, ((Map<?, ?>) ok(node.os::getUtilizationData)).get("cpuPercent"));
        // Changing the simulated OS between two calls shows that utilisation is read again on each
        // request: 35 before the change, 90 after it.
        os.utilization.put("cpuPercent", 90);
        assertEquals(90, ((Map<?, ?>) ok(node.os::getUtilizationData)).get("cpuPercent"));
        // These three answers are compared with the simulated OS's own fields, so the plug-in must
        // pass them on unchanged.
        assertEquals(os.diskIo, ok(node.os::getDiskIOData));
        assertEquals(os.performance, ok(node.os::getPerformanceData));
        assertEquals(os.smart, ok(node.os::getSmartData));

        ok(node.mgmt::disconnect);
        // After disconnect, an OS request fails with a communication error rather than the
        // no-inband message, so the session is known to have existed.
        fails(PluginCommunicationException.class, node.os::getSmartData);
    }

    @Test
    void withoutInbandSettingsOrWithAnUnknownOsType() throws Exception {
        Node plain = node("127.0.0.1").connected();
        // The explicit List.<Request> type witness is required, because method references need a
        // target type and a for-each header does not supply one.
        for (Request request : List.<Request>of(plain.os::getEstimationData, plain.os::getUtilizationData,
                plain.os::getDiskIOData, plain.os::getPerformanceData, plain.os::getSmartData)) {
            assertEquals("This platform has no inband capability",
                    fails(PluginOperationFailedException.class, request).getMessage());
        }

        // An OS type the plug-in does not recognise still gives a working session with the same
        // estimate of 180 as Linux.
        Node unknown = new Node("127.0.0.2", inband("127.0.0.2", "Plan9")).connected();
        assertEquals(Map.of("estimatedPowerWatts", 180), ok(unknown.os::getEstimationData));

        // inband settings, but no inband session before connect
        assertNotNull(call(new Node("127.0.0.3", inband("127.0.0.3", "Linux")).mgmt::getNodeCapabilities).error);
    }
}
