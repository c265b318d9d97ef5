// Stand-in for the DCM host API: load factors (a parameter this plug-in does not support).
package com.intel.dcm.intf.plugin.helpers;

public class Loadfactors {
}
