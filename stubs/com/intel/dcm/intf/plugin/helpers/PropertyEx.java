// Stand-in for the DCM host API: a property a plug-in declares, with its options.
package com.intel.dcm.intf.plugin.helpers;

public class PropertyEx {
    public final String name;
    public final Option[] options;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
        this.options = options;
    }
}
