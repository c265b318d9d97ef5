/*
 * Checks the plug-in's system information, capabilities, sensor readings and health, chassis power
 * and SEL state against a simulated BMC. Each test connects a node from PluginHost and calls its
 * `mgmt`, `monitoring` or `control` objects through `ok`, `fails` or `call`. It changes sensor
 * readings, flags or the SEL on `node.bmc` between calls. This shows that each answer is read from
 * the BMC at call time and not fixed at connect.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import dcmhost.HostExample.Reply;

import java.util.Map;

import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.SimulatedBmc;

import org.junit.jupiter.api.Test;

class SysInfoAndSensorsTest extends PluginHost {

    @Test
    void systemInformationComesFromTheBmc() throws Exception {
        Node node = node("127.0.0.1").connected();
        NodeSysInfo info = ok(node.mgmt::getNodeSysInfo);
        // The MAC address is expected in lower case with colons, and the platform id carries the
        // same bytes in upper case.
        assertEquals("00:1e:67:0a:0b:0c", info.nodeMacAddress);
        assertEquals("00:1E:67:0A:0B:0C", info.nodePlatformId);
        assertEquals("DCMI S2600", info.deviceModel);
        assertEquals("SN-0001", info.assetTag);
        assertEquals("RACK1-U10", info.userDefinedTag);
        assertEquals(node.bmc.systemGuid, info.systemGuid);
        // With the OEM answer available the firmware version is 2.25; the next test shows 1.05
        // when that answer is missing.
        assertEquals("2.25", info.nodeFirmwareVer);
        assertEquals("iRMC", info.mngFirmwareType);

        // `call` exposes the raw Reply, and the bottom half is expected to report neither a result
        // nor an error.
        Reply bottomHalf = call(node.mgmt::getNodeSysInfoBottomHalf);
        assertNull(bottomHalf.result);
        assertNull(bottomHalf.error);
    }

    @Test
    void systemInformationWithoutOemAnswerOrSession() throws Exception {
        Node node = node("127.0.0.1").connected();
        // Without OEM support, the firmware version falls back to 1.05.
        node.bmc.oemSupported = false;
        NodeSysInfo info = ok(node.mgmt::getNodeSysInfo);
        assertEquals("1.05", info.nodeFirmwareVer);

        node.bmc.oemSupported = true;
        // With OEM support but an answer without data, the version again falls back to 1.05 and
        // the management firmware type stays null.
        node.bmc.answeredWithoutData.add(Dcmi10IpmiPayloadRequest.GET_OEM_FIRMWARE_INFO);
        info = ok(node.mgmt::getNodeSysInfo);
        assertEquals("1.05", info.nodeFirmwareVer);
        assertNull(info.mngFirmwareType);

        // The second address is never passed through `connected()`, so the request is expected to
        // fail as a communication error.
        fails(PluginCommunicationException.class, node("127.0.0.2").mgmt::getNodeSysInfo);
    }

    @Test
    void capabilitiesFollowTheBmcSensors() throws Exception {
        Node full = node("127.0.0.1").connected();
        NodeCapabilities capabilities = ok(full.mgmt::getNodeCapabilities);
        // With the full default sensor set, all four of these sensor-based capabilities are
        // expected.
        for (NodeCapabilityType type : new NodeCapabilityType[] {NodeCapabilityType.MONITORING_SENSOR,
                NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, NodeCapabilityType.FAN_SPEED_MONITORING,
                NodeCapabilityType.MONITORING_HEALTH_CAPABILITY}) {
            assertTrue(capabilities.isCapabilitySupported(type), type.toString());
        }

        Node temperaturesOnly = node("127.0.0.2");
        // Only temperature sensors are kept, and this is done before connecting, so the reduced
        // sensor set is what the plug-in sees.
        temperaturesOnly.bmc.sensors.removeIf(sensor -> sensor.type != SimulatedBmc.TEMPERATURE);
        temperaturesOnly.connected();
        capabilities = ok(temperaturesOnly.mgmt::getNodeCapabilities);
        assertTrue(capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR));
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.FAN_SPEED_MONITORING));
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY));
        // With no fan sensor, the fan failure request fails instead of returning an empty map.
        fails(PluginOperationFailedException.class, temperaturesOnly.monitoring::getFanFailureMeasurement);
    }

    @Test
    void sensorReadingsAndHealthFollowTheBmc() throws Exception {
        Node node = node("127.0.0.1").connected();
        ok(node.mgmt::getNodeCapabilities);
        Map<String, Integer> readings = ok(node.monitoring::getNodeSensorMeasurement);
        assertEquals(24, readings.get("Inlet Temp"));

        // Sensor 0x30 is the one reported as "Inlet Temp", as the next assertion confirms.
        SimulatedBmc.Sensor inlet = node.bmc.sensorByNumber(0x30);
        inlet.reading = 50;
        readings = ok(node.monitoring::getAllSensorData);
        assertEquals(50, readings.get("Inlet Temp"));
        Map<String, Boolean> temperatureHealth = ok(node.monitoring::getNodeTempHealthSensorMeasurement);
        // At a reading of 50 the inlet sensor is reported unhealthy (false), while CPU1 Temp stays
        // healthy.
        assertEquals(Map.of("Inlet Temp", false, "CPU1 Temp", true), temperatureHealth);

        assertEquals(Map.of("FAN1", true), ok(node.monitoring::getFanFailureMeasurement));
        // Setting fan sensor 0x40 to a reading of 0 turns FAN1 from healthy to failed.
        node.bmc.sensorByNumber(0x40).reading = 0;
        assertEquals(Map.of("FAN1", false), ok(node.monitoring::getFanFailureMeasurement));

        // Sensor 0x50 with a reading of 1 is expected to make "PSU1 Status" unhealthy.
        node.bmc.sensorByNumber(0x50).reading = 1;
        Map<String, Boolean> health = ok(node.monitoring::getHealthData);
        assertFalse(health.get("PSU1 Status"));
    }

    @Test
    void chassisPowerAndSelStateFollowTheBmc() throws Exception {
        Node node = node("127.0.0.1").connected();
        SystemOnStatusData status = ok(node.monitoring::getNodePowerOnOffState);
        assertTrue(status.isSystemOn);

        // A new status object is passed as the requested state, and the following assertion
        // expects it to switch the chassis off.
        SystemOnStatusData off = new SystemOnStatusData();
        ok(handler -> node.control.setNodePowerOnOffState(handler, off, true));
        assertFalse(node.bmc.chassisOn);
        status = ok(node.monitoring::getNodePowerOnOffState);
        assertFalse(status.isSystemOn);
        // Powering on through `executeNodePowerControl` must be visible in the next power-state
        // read.
        ok(handler -> node.control.executeNodePowerControl(handler, PowerControlOption.POWER_ON));
        status = ok(node.monitoring::getNodePowerOnOffState);
        assertTrue(status.isSystemOn);

        // The cast fixes the type of the generic result so that the int overload of `assertEquals`
        // applies; an empty SEL is expected to give 0.
        assertEquals(0, (Integer) ok(node.monitoring::getNodeSelState));
        // A single 16-byte entry in the SEL is expected to change the state to 1.
        node.bmc.sel.add(new byte[16]);
        assertEquals(1, (Integer) ok(node.monitoring::getNodeSelState));
    }
}
