// Stand-in for the DCM host API: a power measurement in watts.
package com.intel.dcm.intf.plugin.helpers;

public class PowerMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
