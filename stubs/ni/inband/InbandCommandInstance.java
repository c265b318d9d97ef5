// Stand-in for the inband library: makes the session object for a node's operating system.
package ni.inband;

import com.intel.dcm.intf.plugin.helpers.InbandOSType;

public final class InbandCommandInstance {
    private InbandCommandInstance() {
    }

    public static InbandCommand createInstance(InbandOSType osType, String address, String user, String password) {
        return new InbandCommand(osType, address, user, password);
    }
}
