/*
 * Serves as the OSGi bundle activator for a node-management plug-in. start makes sure the
 * power-reading timer shared with DcmiGetPowerReadingEventHandler exists, registers a PluginMgmt
 * service, and then loads per-model settings through Dcmi10Config.readConfig. stop cancels and
 * clears that timer and unregisters the service. The nested PluginMgmt implementation reports a
 * fixed capability set and a fixed list of node property descriptors, and builds a CynoTroImpl for
 * each node from the node's properties. Server management is not offered: that factory method
 * returns null.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    /**
     * Set by registerService in start and used by stop to unregister, so stop relies on start
     * having reached the registration step; until then the field is null.
     */
    private ServiceRegistration CynoTroReg;

    @Override
    public void start(BundleContext ctx) throws Exception {
        PluginLogger.info("Dcmi 1.0 plug-in launched...");
        // A start after a stop replaces the power-reading timer that stop cancelled.
        if (DcmiGetPowerReadingEventHandler.timer == null) {
            // The timer is a static field of the event handler class, so its lifetime follows the
            // bundle's start and stop rather than any single node.
            DcmiGetPowerReadingEventHandler.timer = new Timer();
        }

        // Registered under the PluginMgmt interface name with null service properties, so
        // consumers find it by that interface name alone.
        CynoTroReg = ctx.registerService(
            PluginMgmt.class.getName(), new CynoTroMgmt(), null);

        // Runs after registration, so the service is already visible before the Dcmi10Config
        // tables are filled. An exception from readConfig, such as one from building the XML
        // parser, propagates out of start after the service has been registered.
        Dcmi10Config.readConfig();
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        // A cancelled java.util.Timer cannot schedule new tasks, so the field is cleared after
        // cancel and the next start creates a new timer.
        if (DcmiGetPowerReadingEventHandler.timer != null) {
            DcmiGetPowerReadingEventHandler.timer.cancel();
            DcmiGetPowerReadingEventHandler.timer = null;
        }
        CynoTroReg.unregister();
    }

    /**
     * Holds no per-instance state; both tables below are built once when the class loads and are
     * shared by every caller.
     */
    private static class CynoTroMgmt implements PluginMgmt {
        /**
         * Filled once by the static block with monitoring and power-limit control capabilities,
         * event types, power actions and CPU utilisation monitoring.
         */
        private static NodeCapabilities nodeCaps = new NodeCapabilities();
        static {
            nodeCaps.addCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            // Event capabilities
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
            // Action capabilities
            nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
            nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }

        /**
         * Descriptors for the node properties this plug-in accepts, each tagged with options. For
         * example, BMC_ADDRESS is mandatory, BMC_PASSWORD is hidden and write-only, PLATFORM_ID is
         * write-once and unique, DEVICE_TYPE defaults to Server, and IPMI_CIPHER_SUITE defaults to
         * AUTO and is limited to the pipe-separated choices AUTO, 0, 1, 2 and 3. REQUESTED_TIMEOUT
         * and the INBAND_ entries use plain string names instead of EntityProperty constants.
         */
        private static PropertyEx[] cynoTroProperties
        = new PropertyEx[] { new PropertyEx(EntityProperty.BMC_ADDRESS.toString(),
            new Option[] { new Option(OptionType.MANDATORY, "True") }),
            new PropertyEx(EntityProperty.BMC_USER.toString(), new Option[] {}),
            new PropertyEx(EntityProperty.BMC_PASSWORD.toString(),
            new Option[] { new Option(OptionType.HIDDEN, "True"),
            new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx(EntityProperty.BMC_KEY.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.PLATFORM_ID.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
            new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
            new Option(OptionType.DEFAULT, "Server") }),
            new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
            new Option(OptionType.DEFAULT, "DCMI") }),
            new PropertyEx("REQUESTED_TIMEOUT",
            new Option[] { new Option(OptionType.DEFAULT, "3")}),
            new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(),
            new Option[] { new Option(OptionType.DEFAULT, "AUTO"),
            new Option(OptionType.SELECTION, "AUTO|0|1|2|3")}),
            new PropertyEx(EntityProperty.ASSET_TAG.toString(),
            new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
            new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(),
            new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	    new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
            new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	    new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
	    new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
	    new PropertyEx(EntityProperty.BMC_GUID.toString(),
		    new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
            new PropertyEx(EntityProperty.NODE_IDRAC_TYPE.toString(),
                    new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),
            new PropertyEx(EntityProperty.BLADE_FORM_FACTOR.toString(),
                    new Option[] {new Option(OptionType.ACCESS_MODE, "READ_ONLY")}),

    new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
 		    new Option[] { new Option(OptionType.ACCESS_MODE,"READ_ONLY") }),
               new PropertyEx(EntityProperty.IDRAC_TAG.toString(),
 		    new Option[] { new Option(OptionType.ACCESS_MODE,"READ_ONLY")}),
	    new PropertyEx("INBAND_ADDRESS",
 		    new Option[] { new Option(OptionType.UNIQUE, "True") }),
                    new PropertyEx("INBAND_USERNAME", new Option[] {}),
                    new PropertyEx("INBAND_PASSWORD",
                    new Option[] { new Option(OptionType.HIDDEN, "True"),
                    new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")}),
            new PropertyEx("INBAND_SSH_PORT",
                    new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE")}),
            new PropertyEx("INBAND_OS_TYPE",
                    new Option[] { })
             };

        @Override
        public PropertyEx[] getPluginProperties() {
            // Returns the shared static array itself, so a change made through it by one caller is
            // seen by every later caller.
            return cynoTroProperties;
        }

        @Override
        public NodeCapabilities getPluginCapabilities() {
            return nodeCaps;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
        throws PluginIllegalArgumentException, PluginInitializationException {
            // A null property set yields null rather than an exception; otherwise every call
            // builds a separate CynoTroImpl instance.
            if (nodeProperties == null) {
                return null;
            }
            NodeMgmt dcmi10NodeMgmt = new CynoTroImpl();
            // Properties are applied before the instance is returned, so the caller receives a
            // node manager that is already configured.
            dcmi10NodeMgmt.setNodeProperties(nodeProperties);
            return dcmi10NodeMgmt;
        }

        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties)
        throws PluginIllegalArgumentException, PluginInitializationException {
            // Only node management is offered; every server management request gets null.
            return null;
        }
    }
}
