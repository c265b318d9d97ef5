/*
 * Reads the DCMI power limit and hands it to the user callback as a ControlPolicy. issueCommand
 * sends the get request; handleEvent passes on transport errors, empty replies and failed
 * completion codes, rejects replies under 14 bytes or with the wrong extension id, and otherwise
 * builds the result.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiGetControlPolicyEventHandler extends Dcmi10EventHandler{
	public DcmiGetControlPolicyEventHandler(NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor) {
        super(userCallback,  commandExecutor);
    }

    @Override
    public int handleEvent(Object response, Throwable error) {
        if (error != null) {
            scheduleUserCallback(userCallback, null, error);
            return 0;
        }
        if (response == null) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalide response data or current state"));
            return 0;
        }
        //verify completion code
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) response;

        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            scheduleUserCallback(userCallback, null, pe);
            return 0;
        }

        byte[] data = rspMsg.getAddData();
        Exception ex = null;
        // Replies must hold at least 14 bytes, although the limit itself is taken from index 4
        // onward.
        if (data.length < 14) {
            ex = new PluginOperationFailedException(
                    "Invalid response message length" + data.length);
        } else if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            ex = new PluginOperationFailedException("Fail to get power limit",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE);
        }

        if(ex !=null){
        	scheduleUserCallback(userCallback, null, ex);
        }else{
        	 // The limit is decoded by ByteArrayUtil.int2FromByteArrayLsbFirst starting at index 4
        	 // and wrapped in a ControlPolicy; the exception argument is always null on this
        	 // branch.
        	 scheduleUserCallback(userCallback, new ControlPolicy(ByteArrayUtil.int2FromByteArrayLsbFirst(data, 4)), ex);
        }
        return 0;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        commandExecutor.getDcmiPowerLimit(this);

    }

}
