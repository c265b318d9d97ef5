// Stand-in for the DCM host API: why an operation failed.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public enum PluginOperationFailureReason {
    CAPABILITY_NOT_SUPPORTED, BAD_INTEGRITY_CODE, ERROR_COMPLETION_CODE, POWER_LIMIT_OUT_OF_RANGE
}
