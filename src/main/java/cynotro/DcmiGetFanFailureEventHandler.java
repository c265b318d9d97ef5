/*
 * Requests a fan speed measurement through the IPMI instance and passes the reply to the user
 * callback unchanged.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;

public class DcmiGetFanFailureEventHandler extends Dcmi10EventHandler {
    CynoTroImpl pluginInstance;
    public DcmiGetFanFailureEventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }
    
    public void issueCommand() throws PluginIllegalArgumentException {
        // Goes through the plain IPMI path, asking for the FAN_SPEED_MONITORING measurement,
        // rather than through a DCMI command.
        commandExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.FAN_SPEED_MONITORING, this);     
    }

    @Override
    public int handleEvent(Object response, Throwable error) {
        if (error != null) {
            scheduleUserCallback(userCallback, null, error);
            return 0;
        }
        if (response == null) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalid response data"));
            return 0;
        }      
        // Any non-null reply is forwarded as it is, with no check of its type or content.
        scheduleUserCallback(userCallback, response, null);         
        return 0;
    }
   
}
