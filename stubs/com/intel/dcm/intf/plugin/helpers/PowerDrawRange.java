// Stand-in for the DCM host API: a power range in watts.
package com.intel.dcm.intf.plugin.helpers;

public class PowerDrawRange {
    public int minPowerDraw;
    public int maxPowerDraw;
}
