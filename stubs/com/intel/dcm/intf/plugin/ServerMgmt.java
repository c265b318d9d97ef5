// Stand-in for the DCM host API: a server manager (this plug-in provides none).
package com.intel.dcm.intf.plugin;

public interface ServerMgmt {
}
