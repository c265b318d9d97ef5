// Stand-in for the DCMI library: the base of every handler that waits for a DCMI/IPMI answer.
package ni.dcmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public abstract class Dcmi10EventHandler implements NodeCommEventHandler {
    protected NodeCommEventHandler userCallback;
    protected Dcmi10CommandExecutor commandExecutor;

    public Dcmi10EventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor) {
        this.userCallback = userCallback;
        this.commandExecutor = commandExecutor;
    }

    /** Hands a result or an error to a caller's handler, on the calling thread. */
    protected void scheduleUserCallback(NodeCommEventHandler callback, Object result, Throwable error) {
        if (callback != null) {
            callback.handleEvent(result, error);
        }
    }

    protected void debugPrint(String message) {
        PluginLogger.trace(getClass().getSimpleName() + ": " + message);
    }
}
