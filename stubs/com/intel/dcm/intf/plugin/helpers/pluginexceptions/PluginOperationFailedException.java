// Stand-in for the DCM host API: an operation the node refused or answered wrongly.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {
    private final PluginOperationFailureReason reason;
    private final byte completionCode;
    private final byte commandCode;

    public PluginOperationFailedException(String message) {
        this(message, null);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        this(message, reason, (byte) 0, (byte) 0);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason,
            byte completionCode, byte commandCode) {
        super(message);
        this.reason = reason;
        this.completionCode = completionCode;
        this.commandCode = commandCode;
    }

    public PluginOperationFailureReason getOperationFailureReason() {
        return reason;
    }

    public byte getOperationFailureCompletionCode() {
        return completionCode;
    }

    public byte getOperationFailureCommandCode() {
        return commandCode;
    }
}
