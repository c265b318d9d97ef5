// Stand-in for the DCM host API: the kinds of option a property declaration carries.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
    MANDATORY, HIDDEN, ACCESS_MODE, UNIQUE, DEFAULT, SELECTION
}
