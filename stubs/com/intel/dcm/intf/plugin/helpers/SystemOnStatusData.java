// Stand-in for the DCM host API: whether the node's system is powered on.
package com.intel.dcm.intf.plugin.helpers;

public class SystemOnStatusData {
    public boolean isSystemOn;
}
