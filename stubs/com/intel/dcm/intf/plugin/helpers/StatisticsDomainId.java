// Stand-in for the DCM host API: the domain a statistics request is about.
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
    ENTIRE_PLATFORM, INBAND
}
