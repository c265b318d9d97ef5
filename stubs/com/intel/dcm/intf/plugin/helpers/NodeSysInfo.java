// Stand-in for the DCM host API: a node's system information.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String nodeFirmwareVer;
    public String mngFirmwareType;
}
