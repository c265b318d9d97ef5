/*
 * Reads the node's DCMI thermal sensor and reports it as a ThermalMeasurementData through the user
 * callback. issueCommand starts the chain, and each response comes back to handleEvent, which
 * dispatches on curPhase. Phase 1 checks the DCMI sensor-info reply and requests an SDR header.
 * Phase 2 fetches the full SDR, phase 3 caches its sensor number in
 * pluginInstance.thermalSensorNum and reads the sensor, and phase 4 delivers the value. Every step
 * sets curPhase before sending its command, so the reply is routed to the right case; any error
 * ends the chain with a callback.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;
import ni.ipmilib.utils.IpmiSdrHeader;

/**
 * Reads the DCMI thermal sensor, looking up its sensor number first
 * if it is not known yet.
 */
public class DcmiGetThermalReadingEventHandler extends Dcmi10EventHandler {

    /**
     * Step whose reply is awaited, from 1 to 4; it starts at 0, which handleEvent ignores, so
     * issueCommand must run before any response arrives.
     */
    private int curPhase;
    CynoTroImpl pluginInstance;
    
    public DcmiGetThermalReadingEventHandler(
             NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }

    @Override
    public int handleEvent(Object response, Throwable e) {
        if (e != null) {
            scheduleUserCallback(userCallback, null, e);
            return 0;
        }

        if (null == response) {
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException("invalid response data"));
            return 0;
        }
        
        switch (curPhase) {
            case 1:
                onReceiveGetSensorInfo((IpmiPayloadResponse) response);
                break;
            
            case 2:
                // got the sensor header, we need the full record for the sensor number
                this.curPhase = 3;
                // Switching to phase 3 first means the SDR returned for this header is handled by
                // the sensor-number case.
                commandExecutor.ipmi.getSdrByHeader((IpmiSdrHeader) response, this);
                break;
            
            case 3:
                // then we read the thermal sensor directly
                this.curPhase = 4;
                // Caching the number lets later issueCommand calls skip phases 1 to 3 and read the
                // sensor straight away.
                pluginInstance.thermalSensorNum = ((IpmiSdr) response).getSensorNumber();
                commandExecutor.ipmi.getSensorReading(pluginInstance.thermalSensorNum, this);
                break;
            
            case 4:
                ThermalMeasurementData mData = new ThermalMeasurementData();
                // A single reading gives no spread, so the current, average, minimum and maximum
                // values are all the same integer.
                mData.avgValue = mData.currentValue = ((Integer) response).intValue();
                mData.minValue = mData.maxValue = mData.currentValue;
                scheduleUserCallback(userCallback, mData, null);
                break;
        default:
            break;
        }

        return 0;
    }
    
    public void onReceiveGetSensorInfo(IpmiPayloadResponse rspMsg) {
        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (Exception ex) {
            debugPrint("Active Power Limit returned error completion code: " + rspMsg.getCompletionCode());
            scheduleUserCallback(userCallback, null, ex);
            return;
        }
        
        Exception e = null;
        byte[] data = rspMsg.getAddData();

        // At least 5 bytes are needed, because bytes 3 and 4 are read as the record id below.
        if (data.length < 5) {
            e = new PluginOperationFailedException("Invalid response message length = " + data.length);
            
        } else {
            // we already know these payload is DCMI command, so we only check integrity code
            if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                e = new PluginOperationFailedException("Fail to get the supported platform capabilities",
                        PluginOperationFailureReason.BAD_INTEGRITY_CODE);
            }
            
            // Here byte 1 is zero, which means no record; this error replaces an integrity error
            // set just above, so only one is reported.
            if (data[1] == 0) {
                //no record available
                e = new PluginOperationFailedException("No record for thermal sensor!");
            }
        }
        
        if (null != e) {
            scheduleUserCallback(userCallback, null, e);
            return;
        }
        
        curPhase = 2;
        // Bytes 3 and 4 form a 16-bit id, low byte first; for example 0x05 then 0x01 gives 0x0105
        // = 261.
        commandExecutor.ipmi.getSdrHeader(ByteArrayUtil.int2FromByteArrayLsbFirst(data, 3), this);
    }
    
    public void issueCommand() throws PluginIllegalArgumentException {
        // A value of -1 means no sensor number is cached yet, so the lookup must run.
        if (pluginInstance.thermalSensorNum != -1) {
            curPhase = 4;
            commandExecutor.ipmi.getSensorReading(pluginInstance.thermalSensorNum, this);
        } else {
            curPhase = 1;
            // look up the record of the DCMI thermal sensor
            commandExecutor.getDcmiSensorInfo((byte)1,
                    (byte)64,
                    (byte)0, (byte)0, this);
        }
    }
}
