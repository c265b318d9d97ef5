/*
 * Asks the node which power sampling periods it supports and returns them to the caller as
 * SamplingPeriod values in seconds. It also keeps a map from those seconds to the raw period byte
 * on the plugin instance. issueCommand sends the capabilities request, and handleEvent validates
 * and decodes the reply, answering the caller once per reply.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiGetSamplingPeriodsEventHandler extends Dcmi10EventHandler {

    CynoTroImpl pluginInstance;

    public DcmiGetSamplingPeriodsEventHandler(NodeCommEventHandler userCallback,
           Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        // Get default sampling period supported by platform.
        commandExecutor.getDcmiCapabilities(
            (byte) 0x05, this);
    }

    @Override
    public int handleEvent(Object arg, Throwable e) {
        if (e != null) {
            this.scheduleUserCallback(this.userCallback, null, e);
            return 0;
        }
        // In the reply, byte 0 is the extension identifier, byte 4 is the period count, and each
        // byte from index 5 onward holds one period.
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) arg;
        SamplingPeriod[] spPeriods;

        byte[] data = rspMsg.getAddData();

        if (data.length < 5) {
            this.scheduleUserCallback(this.userCallback, null,
                new PluginOperationFailedException(
                    "Invalid response message length"));
            return 0;
        }

        if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            this.scheduleUserCallback(
                this.userCallback, 
                null, 
                new PluginOperationFailedException(
                    "Fail to get the supported platform capabilities",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return 0;
        }
        // Masked so the count reads as 0 to 255 rather than as a signed byte.
        int periodCount = data[4] & 0xFF;
        if (periodCount == 0) {
            this.scheduleUserCallback(
                this.userCallback, 
                null, 
                new PluginOperationFailedException(
                    "the number of the supported sampling periods is zero"));
            return 0;
        }
        // Each period needs its own byte after index 4; for example, a count of 3 needs at least 8
        // bytes.
        if (data.length < 5 + periodCount) {
            this.scheduleUserCallback(this.userCallback, null,
                new PluginOperationFailedException(
                    "Invalid response message length"));
            return 0;
        }
        spPeriods = new SamplingPeriod[periodCount];
        // mapping the domain specific sampling period to the DCM sampling
        // period
        for (int index = 0; index < spPeriods.length; index++) {
            // The top two bits give the unit and the low six the value, so 0x4A means 10 minutes,
            // which becomes 600 s.
            spPeriods[index] = new SamplingPeriod();
            // Sampling periods are specified in seconds (bits 7:6 = 00b)
            if (((data[5 + index]) & 0xC0) == 0x0) {
                // Each period is a single fixed value, so min and max are the same.
                spPeriods[index].minVal = spPeriods[index].maxVal = (data[5 + index] & 0x3F);
            }
            // Sampling periods are specified in minutes (bits 7:6 = 01b)
            else if (((data[5 + index]) & 0xC0) == 0x40) {
                spPeriods[index].minVal = spPeriods[index].maxVal = (data[5 + index] & 0x3F) * 60;
            }
            // Sampling periods are specified in hours (bits 7:6 = 10b)
            else if (((data[5 + index]) & 0xC0) == 0x80) {
                spPeriods[index].minVal = spPeriods[index].maxVal = (data[5 + index] & 0x3F) * 60 * 60;
            }
            // Sampling periods are specified in days (bits 7:6 = 11b)
            else {
                spPeriods[index].minVal = spPeriods[index].maxVal = (data[5 + index] & 0x3F) * 60 * 60 * 24;
            }
        }
        synchronized(pluginInstance.samplingFrequencyMap) {
            // Cleared first so the map holds only this reply's periods; if two bytes decode to the
            // same seconds, the later byte is kept.
            pluginInstance.samplingFrequencyMap.clear();
            for (int index = 0; index < spPeriods.length; index++) {
                pluginInstance.samplingFrequencyMap.put(spPeriods[index].maxVal, data[5 + index]);
            }
        }

        this.scheduleUserCallback(this.userCallback, spPeriods, null);
        return 0;
    }
}
