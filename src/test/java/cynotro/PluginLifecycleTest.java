/*
 * Tests the plug-in bundle's life in the framework and the description it gives of itself.
 * Stopping the bundle must unregister the PluginMgmt service, and a restart must register it again
 * with power monitoring working. The plug-in must also describe its properties and capabilities,
 * and its node managers must accept or reject property changes.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import dcmhost.HostExample;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PluginLifecycleTest extends PluginHost {

    @Test
    void bundleStartRegistersServiceAndReadsConfigurationStopUnregistersIt() throws Exception {
        assertNotNull(plugin);
        Bundle bundle = HostExample.pluginBundle(framework);
        // The configuration class is loaded through the bundle, so the tables are the ones the
        // running plug-in filled in at start. get(null) works because these fields are static.
        Class<?> config = bundle.loadClass("cynotro.Dcmi10Config");
        for (String table : new String[] {"powerLimitRangeTable", "samplingPeriodRangeTable",
                "correctionTimeRangeTable", "powerRangeSearchParametersTable"}) {
            assertTrue(((Map<?, ?>) config.getField(table).get(null)).containsKey("default"), table);
        }

        bundle.stop();
        // Once the bundle stops, the registry holds no PluginMgmt service and pluginService
        // returns null.
        assertNull(HostExample.pluginService(framework));

        // a later start registers the service again and power monitoring runs on a new timer
        bundle.start();
        // The old service object belongs to the stopped bundle, so the shared plugin field is
        // reassigned before node() is used again.
        plugin = HostExample.pluginService(framework);
        Node node = node("127.0.0.1").connected();
        ok(handler -> node.monitoring.setPowerSamplingPeriod(handler, 60));
        PowerMeasurementData power = ok(node.monitoring::getNodePowerMeasurement);
        // The 60-second sampling period set just before must be in effect for the measurement to
        // give 250, which shows monitoring running again after the restart.
        assertEquals(250, power.avgValue);
    }

    /**
     * Returns the value of the first option of the given type on the first property with that name
     * that has one, or null when there is none.
     */
    private static String option(PropertyEx[] properties, String name, OptionType type) {
        for (PropertyEx property : properties) {
            if (property.name.equals(name)) {
                for (Option option : property.options) {
                    if (option.type == type) {
                        return option.value;
                    }
                }
            }
        }
        return null;
    }

    @Test
    void pluginDescribesItselfAndMakesNodeManagers() throws Exception {
        PropertyEx[] properties = plugin.getPluginProperties();
        // Three option kinds are checked: a mandatory flag, a default of 3 for REQUESTED_TIMEOUT,
        // and the access mode of the password.
        assertEquals("True", option(properties, "BMC_ADDRESS", OptionType.MANDATORY));
        assertEquals("3", option(properties, "REQUESTED_TIMEOUT", OptionType.DEFAULT));
        assertEquals("WRITE_ONLY", option(properties, "BMC_PASSWORD", OptionType.ACCESS_MODE));
        assertTrue(plugin.getPluginCapabilities().isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT));
        // Without properties the plug-in gives no node manager, and it gives no server manager
        // even for empty properties.
        assertNull(plugin.getNodeMgmtInstance(null));
        assertNull(plugin.getServerMgmtInstance(new Properties()));

        Properties nodeProperties = HostExample.nodeProperties("127.0.0.1", "admin", "admin");
        NodeMgmt node = plugin.getNodeMgmtInstance(nodeProperties);
        assertNotNull(node);
        // Setting the same properties again reports false, since nothing changed. Raising
        // REQUESTED_TIMEOUT from the default 3 to 5 then reports true.
        assertFalse(node.setNodeProperties(nodeProperties));
        nodeProperties.setProperty("REQUESTED_TIMEOUT", "5");
        assertTrue(node.setNodeProperties(nodeProperties));
        nodeProperties.remove("BMC_ADDRESS");
        // Removing the mandatory BMC_ADDRESS makes setNodeProperties throw to the caller instead
        // of returning false.
        assertThrows(PluginIllegalArgumentException.class, () -> node.setNodeProperties(nodeProperties));
    }
}
