// Stand-in for the DCM host API: data read from the node's operating system (inband).
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface OSMgmt {
    void getEstimationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getUtilizationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getDiskIOData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getPerformanceData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getSmartData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
