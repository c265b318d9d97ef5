// Stand-in for the DCM host API: a node that cannot be reached or has no session.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {
    public PluginCommunicationException(String message) {
        super(message);
    }
}
