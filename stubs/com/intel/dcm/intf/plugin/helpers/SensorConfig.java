// Stand-in for the DCM host API: one sensor a node model is configured to report.
package com.intel.dcm.intf.plugin.helpers;

public class SensorConfig {
    public String sensorName;
    public int sensorNumber;
}
