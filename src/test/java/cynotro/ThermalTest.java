/*
 * Checks how the plug-in finds and reads the node's inlet temperature and answers thermal
 * sampling-period requests, using nodes with different sensor sets. Temperatures are read through
 * the `temperature` helper. Sensor readings are changed on the simulated BMC between reads to show
 * the value is read again each time. One test supplies the inlet sensor number through
 * configuration files in a temporary directory.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import ni.ipmilib.SimulatedBmc;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThermalTest extends PluginHost {

    /**
     * Returns only `currentValue` from the thermal measurement.
     */
    private static int temperature(Node node) throws Exception {
        ThermalMeasurementData thermal = ok(node.monitoring::getNodeThermalMeasurement);
        return thermal.currentValue;
    }

    @Test
    void inletTemperatureIsFoundThroughDcmiAndThenReadDirectly() throws Exception {
        Node node = node("127.0.0.1").connected();
        assertEquals(24, temperature(node));
        // Changing the reading of sensor 0x30 must show up on the next read, so the sensor found
        // on the first read is read again each time.
        node.bmc.sensorByNumber(0x30).reading = 31;
        assertEquals(31, temperature(node));
    }

    @Test
    void inletSensorNumberFromTheSensorConfigurationFile(@TempDir Path dcm) throws Exception {
        // Builds a `bin/plugins` folder under the temporary directory and copies
        // `CynoTroConfig.xml` from the working directory, so the test needs that file to be
        // present there.
        Path plugins = Files.createDirectories(dcm.resolve("bin/plugins"));
        Files.writeString(plugins.resolve("Nm15PluginConfig.xml"), "<Nm15><Nm15Sensor InletTempSensorNum=\"49\"/></Nm15>");
        Files.copy(Paths.get("CynoTroConfig.xml"), plugins.resolve("CynoTroConfig.xml"));
        // sensor 49 (0x31) is CPU1 Temp: read directly, with no inlet lookup
        withPluginConfiguredIn(dcm, () -> assertEquals(55, temperature(node("127.0.0.1").connected())));
    }

    @Test
    void bmcWithoutInletRecordFallsBackToIpmiThermalReading() throws Exception {
        Node node = node("127.0.0.2");
        // The inlet sensors are removed before connecting, and the reading is then expected from
        // CPU1 Temp (0x31), which reads 55 and then 61 after its reading is changed.
        node.bmc.sensors.removeIf(sensor -> sensor.entity == SimulatedBmc.ENTITY_INLET);
        node.connected();
        assertEquals(55, temperature(node));
        node.bmc.sensorByNumber(0x31).reading = 61;
        assertEquals(61, temperature(node));
    }

    @Test
    void thermalSamplingPeriods() throws Exception {
        Node node = node("127.0.0.1").connected();
        SamplingPeriod[] periods = ok(node.monitoring::getAvailableThermalSamplingPeriods);
        // With the default product, the first thermal period is expected to end at 3600 seconds.
        assertEquals(3600, periods[0].maxVal);
        ok(handler -> node.monitoring.setThermalSamplingPeriod(handler, 30));
        ok(node.monitoring::removeThermalSamplingPeriod);

        Node configuredProduct = node("127.0.0.3");
        // At the third address, with the product name "default", the first period is expected to
        // end at 600 seconds instead.
        configuredProduct.bmc.productName = "default";
        configuredProduct.connected();
        periods = ok(configuredProduct.monitoring::getAvailableThermalSamplingPeriods);
        assertEquals(600, periods[0].maxVal);

        Node noThermal = node("127.0.0.2");
        // With every temperature sensor removed before connecting, the THERMAL capability is
        // missing, and both thermal period calls are expected to fail.
        noThermal.bmc.sensors.removeIf(sensor -> sensor.type == SimulatedBmc.TEMPERATURE);
        noThermal.connected();
        NodeCapabilities capabilities = ok(noThermal.mgmt::getNodeCapabilities);
        assertFalse(capabilities.isCapabilitySupported(NodeCapabilityType.THERMAL));
        fails(PluginOperationFailedException.class, noThermal.monitoring::getAvailableThermalSamplingPeriods);
        fails(PluginOperationFailedException.class, handler -> noThermal.monitoring.setThermalSamplingPeriod(handler, 30));
    }
}
