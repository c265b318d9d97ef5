// Stand-in for the DCM host API: a chassis power action.
package com.intel.dcm.intf.plugin.helpers;

public enum PowerControlOption {
    POWER_ON, SOFT_POWER_OFF, HARD_POWER_OFF
}
