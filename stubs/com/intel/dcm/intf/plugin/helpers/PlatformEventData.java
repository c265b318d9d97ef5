// Stand-in for the DCM host API: a platform event decoded from its raw bytes.
package com.intel.dcm.intf.plugin.helpers;

public class PlatformEventData {
    public NodeCapabilityType eventType;
    public int sensorNumber;
}
