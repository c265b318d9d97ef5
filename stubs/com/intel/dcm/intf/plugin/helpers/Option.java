// Stand-in for the DCM host API: one option of a property declaration.
package com.intel.dcm.intf.plugin.helpers;

public class Option {
    public final OptionType type;
    public final String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }
}
