// Stand-in for the inband library's session with a node's operating system. It talks to no
// network: it answers from the SimulatedOs at its address, on the calling thread. The OS accepts
// its user and password on its SSH port; reads need a connected session.
package ni.inband;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class InbandCommand {
    private final InbandOSType osType;
    private final String address;
    private final String user;
    private final String password;
    private String port = "22";
    private volatile SimulatedOs session;

    InbandCommand(InbandOSType osType, String address, String user, String password) {
        this.osType = osType;
        this.address = address;
        this.user = user;
        this.password = password;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /** Opens the session; the handler hears of it only when notify is true. */
    public void connect(NodeCommEventHandler handler, boolean notify) {
        // Nothing is opened here: the port and the credentials are only compared as strings with
        // the fields of the SimulatedOs at the address, and the OS type reaches only the trace,
        // whereas a real SSH session is authenticated by the remote host.
        SimulatedOs os = SimulatedOs.at(address);
        Throwable error = null;
        if (os == null || !os.sshPort.equals(port)) {
            error = new PluginCommunicationException("no SSH answer from " + address + ":" + port);
        } else if (!os.user.equals(user) || !os.password.equals(password)) {
            error = new PluginCommunicationException("login refused by " + address);
        }
        session = error == null ? os : null;
        PluginLogger.trace("inband " + osType.value() + " session to " + address + ":" + port + ": "
                + (error == null ? "open" : error.getMessage()));
        if (notify) {
            handler.handleEvent(error == null, error);
        }
    }

    public void disconnect(NodeCommEventHandler handler, boolean notify) {
        session = null;
        if (notify) {
            handler.handleEvent(true, null);
        }
    }

    /** CPU utilization monitoring while a session is open. */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities capabilities = new NodeCapabilities();
        if (session != null) {
            capabilities.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        return capabilities;
    }

    private void answer(NodeCommEventHandler handler, Function<SimulatedOs, Map<String, Integer>> data) {
        SimulatedOs os = session;
        if (os == null) {
            handler.handleEvent(null, new PluginCommunicationException("no inband session with " + address));
        } else {
            handler.handleEvent(new TreeMap<>(data.apply(os)), null);
        }
    }

    public void getEstimationData(NodeCommEventHandler handler) {
        answer(handler, os -> os.estimation);
    }

    public void getUtilizationData(NodeCommEventHandler handler) {
        answer(handler, os -> os.utilization);
    }

    public void getDiskIOData(NodeCommEventHandler handler) {
        answer(handler, os -> os.diskIo);
    }

    public void getPerformanceData(NodeCommEventHandler handler) {
        answer(handler, os -> os.performance);
    }

    public void getSmartData(NodeCommEventHandler handler) {
        answer(handler, os -> os.smart);
    }
}
