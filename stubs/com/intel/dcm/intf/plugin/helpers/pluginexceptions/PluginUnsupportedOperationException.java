// Stand-in for the DCM host API: a request the plug-in does not support.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginUnsupportedOperationException extends Exception {
    public PluginUnsupportedOperationException() {
        super();
    }

    public PluginUnsupportedOperationException(String message) {
        super(message);
    }
}
