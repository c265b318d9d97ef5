// Stand-in for the DCM host API: a plug-in that could not be set up.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginInitializationException extends Exception {
    public PluginInitializationException(String message) {
        super(message);
    }
}
