/*
 * Reads a node's instantaneous power over DCMI and passes it to the user callback. When the
 * reading is not active, it checks whether the system is on instead. issueCommand starts phase 0
 * with a power-reading request. handleEvent then gets each asynchronous result and uses curPhase
 * to tell whether it holds the reading or the system-on status. Each path ends in
 * scheduleUserCallback with either an InstantaneousPowerData or an error.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiGetInstantPowerHandler extends Dcmi10EventHandler {

    CynoTroImpl pluginInstance;
    /**
     * Tells handleEvent which result it is getting: 0 for the power reading, 1 for the system-on
     * status. issueCommand resets it, so the handler can be issued again.
     */
    private int curPhase;
    // Power reported while the system is off
    private static int nodeShutdownPower = 10;

    public DcmiGetInstantPowerHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor,
            CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        curPhase = 0;
        commandExecutor.getDcmiPowerReading(this, 0, true);
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        switch (curPhase) {
        case 0:
            if (e != null) {
                scheduleUserCallback(userCallback, null, e);
                return 0;
            } else {
                IpmiPayloadResponse response = (IpmiPayloadResponse) result;
                byte data[] = response.getAddData();
                // Responses shorter than 18 bytes are refused because the code below reads up to
                // data[17]. A missing or wrong leading identifier gets the same "not supported"
                // failure.
                if (data == null || data.length < 18 || data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                            "Power monitoring is not supported!"));
                    return 0;
                }
                if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                            "Fail to get the supported platform capabilities",
                            PluginOperationFailureReason.BAD_INTEGRITY_CODE));
                    return 0;
                }

                // Bit 6 of byte 17 indicates that the power measurement is active
                if ((data[17] & 0x40) != 0) {
                    InstantaneousPowerData power = new InstantaneousPowerData();
                    // The reported value is read starting at offset 1, least significant byte
                    // first, just after the identifier byte checked above.
                    power.data = ByteArrayUtil.int2FromByteArrayLsbFirst(data, 1);
                    scheduleUserCallback(userCallback, power, null);
                } else {
                    // The measurement is not active, so the node may be off. The system-on status
                    // is queried next, and this same handler takes the result as phase 1.
                    curPhase = 1;
                    commandExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS,
                            this);
                }
            }
            break;
        case 1:
            if (e != null) {
                scheduleUserCallback(userCallback, null, e);
                return 0;
            } else {
                SystemOnStatusData systemStatus = (SystemOnStatusData) result;
                if (systemStatus.isSystemOn == false) {
                    InstantaneousPowerData power = new InstantaneousPowerData();
                    // A powered-off node is reported with the fixed shutdown value rather than as
                    // an error.
                    power.data = nodeShutdownPower;
                    scheduleUserCallback(userCallback, power, null);
                } else {
                    PluginLogger.error("[" + commandExecutor.getIPAddress()
                            + "], System is on, but power measurement is not avaiable");
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                            "System is on, but the power measurement is not available"));
                }
            }
            break;
        }
        return 0;
    }

}
