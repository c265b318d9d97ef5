/*
 * Reads the node's temperature health sensors through the IPMI layer and passes the result to the
 * caller unchanged. It logs the node address when the read fails and reports a generic failure for
 * an empty result.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;

public class DcmiGetTempHealthSensorDataReadingEventHandler extends
        Dcmi10EventHandler {

    CynoTroImpl pluginInstance;

    public DcmiGetTempHealthSensorDataReadingEventHandler(
            NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        // Read temperature sensor data directly
        this.commandExecutor.getIpmiInstance().getMeasurement(
            NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR, this);
    }

    @Override
    public int handleEvent(Object arg, Throwable e) {
        // The failure is logged with the plugin instance's address before the error goes to the
        // caller, so each reply still ends in one callback.
        if (e != null) {
            String bmcip = this.pluginInstance.ip;
            PluginLogger.error("Exception in Temp Health Sensor Measurement: " + bmcip +", "+ 
                "exception: " + e.toString());
            scheduleUserCallback(this.userCallback, null, e);
            return 0;
        }

        // A null result without an error is turned into a failure, so the caller never receives
        // null data as a success.
        if (arg == null) {
            scheduleUserCallback(
                this.userCallback,
                null,
                new PluginOperationFailedException(
                    "invalid response data"));
            return 0;
        }

        // Success: report data
        scheduleUserCallback(this.userCallback, arg, null);
        return 0;
    }
}
