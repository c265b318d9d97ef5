// Stand-in for the DCM host API: power limits, power range and chassis power of one node.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

public interface NodeControl {
    void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void setNodePowerDrawRange(NodeCommEventHandler nceh, PowerDrawRange pdr) throws PluginIllegalArgumentException;

    void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) throws PluginIllegalArgumentException;

    void getNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void removeNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setNodePowerControlPolicyEx(NodeCommEventHandler nceh, ControlPolicy cp, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void setNodePowerOnOffState(NodeCommEventHandler nceh, SystemOnStatusData systemStatus, boolean isGraceful)
            throws PluginIllegalArgumentException;

    void executeNodePowerControl(NodeCommEventHandler nceh, PowerControlOption option)
            throws PluginIllegalArgumentException;

    void disableCore(int disableCoreNumber, NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getLoadfactors(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors) throws PluginIllegalArgumentException;

    void setNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;
}
