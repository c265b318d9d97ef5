/*
 * Deactivates the DCMI power limit and reports the outcome to the user callback with a null
 * result. issueCommand sends the deactivate request and handleEvent handles its single reply:
 * transport errors, empty replies and failed completion codes are passed on directly, while a
 * short reply or a wrong extension id becomes an exception.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiDisableControlPolicyEventHandler extends Dcmi10EventHandler {
    public DcmiDisableControlPolicyEventHandler(NodeCommEventHandler userCallback,
                                         Dcmi10CommandExecutor commandExecutor) {
        super(userCallback, commandExecutor);
    }

    @Override
    public int handleEvent(Object response, Throwable error) {
        if (error != null) {
            scheduleUserCallback(userCallback, null, error);
            return 0;
        }
        if (response == null) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalide response data"));
            return 0;
        }
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) response;

        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            scheduleUserCallback(userCallback, null, pe);
            return 0;
        }

        byte[] data = rspMsg.getAddData();
        Exception ex = null;

        // Only index 0 is checked, so a one-byte reply is long enough.
        if (data.length < 1) {
            ex = new PluginOperationFailedException(
                    "Invalid response message length" + data.length);
        } else if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            ex = new PluginOperationFailedException("Fail to deactive power limit",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE);
        }

        // Runs whenever the completion code passed, even when the length or extension check
        // failed, so the current policy is marked inactive in both cases.
        commandExecutor.getCurPolicy().SetPolicyStatus(false);

        scheduleUserCallback(userCallback, null, ex);
        return 0;

    }

    public void issueCommand() throws PluginIllegalArgumentException {
        commandExecutor.activeDeactivePowerLimit(false, this);

    }

}
