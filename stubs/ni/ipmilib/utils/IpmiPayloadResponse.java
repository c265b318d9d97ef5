// Stand-in for the IPMI library: a response message, its completion code and data bytes.
package ni.ipmilib.utils;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

public class IpmiPayloadResponse {
    private final byte command;
    private final byte completionCode;
    private final byte[] data;

    public IpmiPayloadResponse(byte command, byte completionCode, byte[] data) {
        this.command = command;
        this.completionCode = completionCode;
        this.data = data;
    }

    public byte[] getAddData() {
        return data;
    }

    public byte getCompletionCode() {
        return completionCode;
    }

    public void verifySuccessfulCompletion() throws PluginOperationFailedException {
        if (completionCode != 0) {
            throw new PluginOperationFailedException(
                    String.format("command 0x%02X failed with completion code 0x%02X", command, completionCode),
                    PluginOperationFailureReason.ERROR_COMPLETION_CODE, completionCode, command);
        }
    }
}
