// Stand-in for the DCM host API: the callback through which a plug-in answers each request.
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {
    int handleEvent(Object result, Throwable error);
}
