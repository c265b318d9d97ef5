/*
 * Tests a node manager from the shared plug-in against simulated BMCs. They cover which
 * capabilities connect finds, how disconnect ends the session, the ways connect is refused, and
 * which requests answer through the handler with an unsupported or failed error. Every test builds
 * its nodes with the PluginHost helpers, drives them through node.mgmt, node.monitoring and
 * node.control, and checks each reply with ok, call or fails.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import dcmhost.HostExample;
import dcmhost.HostExample.Reply;
import dcmhost.HostExample.Request;

import java.util.List;
import java.util.Properties;

import ni.dcmilib.Dcmi10IpmiPayloadRequest;

import org.junit.jupiter.api.Test;

class ConnectTest extends PluginHost {

    @Test
    void connectFindsTheNodeCapabilitiesAndDisconnectEndsTheSession() throws Exception {
        // node() uses the admin/admin credentials, and connected() has already asserted that
        // connect answered true, so every request below runs on an open session.
        Node node = node("127.0.0.1").connected();
        NodeCapabilities capabilities = ok(node.mgmt::getNodeCapabilities);
        // A BMC left in its reset state is expected to offer all of these, so this list is the
        // baseline the other tests change by editing bmc fields before connect.
        for (NodeCapabilityType type : List.of(NodeCapabilityType.POWER, NodeCapabilityType.THERMAL,
                NodeCapabilityType.CONTROL_POWER_LIMIT, NodeCapabilityType.MONITORING_SEL_STATUS,
                NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, NodeCapabilityType.POWER_ON,
                NodeCapabilityType.SOFT_POWER_OFF, NodeCapabilityType.HARD_POWER_OFF, NodeCapabilityType.FAN_EVENT,
                NodeCapabilityType.POWER_SUPPLY_EVENT, NodeCapabilityType.POWER_UNIT_EVENT,
                NodeCapabilityType.PROCESSOR_THERMAL_TRIP, NodeCapabilityType.TEST_EVENT)) {
            assertTrue(capabilities.isCapabilitySupported(type), type.toString());
        }
        // INSTANT_POWER is absent while POWER is present; the next test shows the two swapping
        // once the BMC reports no rolling-average periods.
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));

        // disconnect answers true through the handler. After it, both the management view and the
        // control view fail with a communication error, so the session is gone for every view of
        // the node and not just one.
        assertEquals(true, ok(node.mgmt::disconnect));
        fails(PluginCommunicationException.class, node.mgmt::getNodeSysInfo);
        fails(PluginCommunicationException.class, node.control::getNodePowerControlPolicy);
    }

    @Test
    void bmcWithoutRollingAveragePeriodsGivesInstantPower() throws Exception {
        Node node = node("127.0.0.2");
        // The BMC field is changed before connected(), because the capabilities read afterwards
        // are the ones found while connecting.
        node.bmc.rollingAveragePeriods = new byte[0];
        node.connected();
        NodeCapabilities capabilities = ok(node.mgmt::getNodeCapabilities);
        assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER));
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.POWER));
    }

    @Test
    void connectFailures() throws Exception {
        // A rejected login still reaches the handler, with result false and a communication error,
        // instead of throwing from connect.
        Reply wrongPassword = call(new Node("127.0.0.1",
                HostExample.nodeProperties("127.0.0.1", "admin", "wrong")).mgmt::connect);
        // Boolean.FALSE is compared as an object, so a null result would also fail here.
        assertEquals(false, wrongPassword.result);
        assertTrue(wrongPassword.error instanceof PluginCommunicationException);

        // an address outside the loopback range has no simulated BMC: nothing answers there
        fails(PluginCommunicationException.class, node("192.0.2.10").mgmt::connect);

        Properties cipher = HostExample.nodeProperties("127.0.0.1", "admin", "admin");
        // An unusable cipher-suite value is refused while connect is being called: the exception
        // is thrown to the caller, so assertThrows is used and no Reply ever receives an answer.
        cipher.setProperty("IPMI_CIPHER_SUITE", "9");
        Node badCipher = new Node("127.0.0.1", cipher);
        assertThrows(PluginIllegalArgumentException.class, () -> badCipher.mgmt.connect(new Reply()));

        Node noPowerManagement = node("127.0.0.3");
        noPowerManagement.bmc.powerManagement = false;
        // Connect itself succeeds at the IPMI level here, but the plug-in answers false with this
        // exact message. The later getNodeSysInfo failure shows that no session is kept after the
        // refusal.
        Reply refused = call(noPowerManagement.mgmt::connect);
        assertEquals(false, refused.result);
        assertEquals("Power Management Capability is not supported!", refused.error.getMessage());
        fails(PluginCommunicationException.class, noPowerManagement.mgmt::getNodeSysInfo);

        // no rolling-average periods, and the power reading that stands in for them has no data
        Node noPowerReading = node("127.0.0.4");
        noPowerReading.bmc.rollingAveragePeriods = new byte[0];
        // This request kind is recorded in answeredWithoutData before connect, so the fallback
        // reading finds nothing and connect gives the same refusal as a BMC without power
        // management.
        noPowerReading.bmc.answeredWithoutData.add(Dcmi10IpmiPayloadRequest.GET_POWER_READING);
        assertEquals("Power Management Capability is not supported!",
                call(noPowerReading.mgmt::connect).error.getMessage());
    }

    @Test
    void unsupportedRequestsAnswerWithAnError() throws Exception {
        Node node = node("127.0.0.1").connected();
        // INBAND stands for any domain other than the whole platform. The Ex calls below pass it,
        // or null, so that only the domain makes them unsupported.
        StatisticsDomainId otherDomain = StatisticsDomainId.INBAND;
        List<Request> unsupported = List.of(node.monitoring::getStaticCUPSData,
                handler -> node.control.disableCore(1, handler), node.monitoring::getNodeOutletThermalMeasurement,
                node.monitoring::getNodeAirflowMeasurement, node.control::getLoadfactors,
                handler -> node.control.setLoadfactors(handler, null), node.control::setNodePowerEfficientPolicy,
                node.control::removeNodePowerEfficientPolicy, node.monitoring::getPSUPowerData,
                handler -> node.mgmt.setNodeLocationInfo(handler, null),
                handler -> node.monitoring.getNodePowerMeasurementEx(handler, otherDomain),
                handler -> node.monitoring.removePowerSamplingPeriodEx(handler, otherDomain),
                handler -> node.control.removeNodePowerControlPolicyEx(handler, otherDomain),
                handler -> node.control.getNodePowerDrawRange(handler, otherDomain),
                handler -> node.monitoring.getAvailablePowerSamplingPeriodsEx(handler, null),
                handler -> node.monitoring.setPowerSamplingPeriodEx(handler, 60, null),
                handler -> node.control.setNodePowerControlPolicyEx(handler, new ControlPolicy(300), null));
        // fails() calls send directly, so a request that threw instead of answering through the
        // handler would end the test with that exception.
        for (Request request : unsupported) {
            fails(PluginUnsupportedOperationException.class, request);
        }
        // Unlike the calls above, this one is recognised by the plug-in, so it is expected to end
        // with operation-failed and not with unsupported.
        fails(PluginOperationFailedException.class, node.monitoring::getNodePowerMeasurementInCorrectionTime);
    }
}
