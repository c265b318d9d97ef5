// Stand-in for the DCM host API: a thermal measurement in degrees Celsius.
package com.intel.dcm.intf.plugin.helpers;

public class ThermalMeasurementData {
    public int currentValue;
    public int minValue;
    public int maxValue;
    public int avgValue;
}
