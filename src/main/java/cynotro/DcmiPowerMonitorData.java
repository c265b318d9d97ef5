/*
 * Holds one sampling period's power measurement, its timestamp, task interval and any error.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;

/**
 * represent one sampling period
 * 
 */
public class DcmiPowerMonitorData {
    public PowerMeasurementData powerData;
    public long timestamp;
    public int timeTaskInterval;
    public Throwable e;
}
