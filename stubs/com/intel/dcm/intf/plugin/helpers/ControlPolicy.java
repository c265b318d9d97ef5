// Stand-in for the DCM host API: a power-limit policy.
package com.intel.dcm.intf.plugin.helpers;

public class ControlPolicy {
    private final int limit;

    public ControlPolicy(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }
}
