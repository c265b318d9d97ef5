// Stand-in for the DCMI library: its constants.
package ni.dcmilib;

import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;

public final class DcmiConstants {
    /** Thermal sampling periods, in seconds, for a product the configuration does not name. */
    public static final SamplingPeriod DEFAULT_SAMPLING_PERIOD_RANGE = new SamplingPeriod();

    static {
        DEFAULT_SAMPLING_PERIOD_RANGE.minVal = 1;
        DEFAULT_SAMPLING_PERIOD_RANGE.maxVal = 3600;
    }

    private DcmiConstants() {
    }
}
