// Stand-in for the DCM host API: a request with a bad argument.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {
    public PluginIllegalArgumentException() {
        super();
    }

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
