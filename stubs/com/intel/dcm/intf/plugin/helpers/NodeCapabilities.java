// Stand-in for the DCM host API: a set of node capabilities.
package com.intel.dcm.intf.plugin.helpers;

import java.util.EnumSet;

public class NodeCapabilities implements Cloneable {
    private EnumSet<NodeCapabilityType> capabilities = EnumSet.noneOf(NodeCapabilityType.class);

    public void addCapability(NodeCapabilityType type) {
        capabilities.add(type);
    }

    public void removeCapability(NodeCapabilityType type) {
        capabilities.remove(type);
    }

    public boolean isCapabilitySupported(NodeCapabilityType type) {
        return capabilities.contains(type);
    }

    public void addCapabilities(NodeCapabilities other) {
        capabilities.addAll(other.capabilities);
    }

    @Override
    public NodeCapabilities clone() {
        NodeCapabilities copy = new NodeCapabilities();
        copy.capabilities = EnumSet.copyOf(capabilities);
        return copy;
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
