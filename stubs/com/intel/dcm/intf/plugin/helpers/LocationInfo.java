// Stand-in for the DCM host API: a node's location (a parameter this plug-in does not support).
package com.intel.dcm.intf.plugin.helpers;

public class LocationInfo {
}
