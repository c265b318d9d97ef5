// Stand-in for the DCM host API: an instantaneous power reading in watts.
package com.intel.dcm.intf.plugin.helpers;

public class InstantaneousPowerData {
    public int data;
}
