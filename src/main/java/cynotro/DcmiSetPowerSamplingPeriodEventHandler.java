/*
 * Picks a node sampling period that evenly divides the requested DCM period, then records both
 * periods on the plugin. issueCommand hands this object to DcmiGetSamplingPeriodsEventHandler as
 * its callback, so handleEvent receives the node's supported periods. From their minimum values it
 * keeps the largest one that divides the request and maps it to a raw byte through
 * samplingFrequencyMap. It then turns power monitoring on, or reports a failure if no period fits
 * or the map has no entry.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.LinkedList;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;

public class DcmiSetPowerSamplingPeriodEventHandler extends Dcmi10EventHandler {
    CynoTroImpl pluginInstance;
    int samplingPeriod;

    public DcmiSetPowerSamplingPeriodEventHandler(NodeCommEventHandler userCallback, Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance, int samplingPeriod) {
        super(userCallback, commandExecutor);

        this.pluginInstance = pluginInstance;
        this.samplingPeriod = samplingPeriod;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        new DcmiGetSamplingPeriodsEventHandler(this, commandExecutor, pluginInstance).issueCommand();
    }

    @Override
    public int handleEvent(Object data, Throwable e) {
        if (e != null) {
            scheduleUserCallback(userCallback, null, e);
            return 0;
        }
        // With no error, data is expected to be the SamplingPeriod array from the delegate
        // handler.
        SamplingPeriod[] spPeriods = (SamplingPeriod[])data;
        LinkedList<Integer> exactlyDividedPeriods = new LinkedList<Integer>();
        for (int i=0; i<spPeriods.length; i++) {
            // The zero test comes first, which avoids taking a remainder by zero. For a request of
            // 60 with minimums 1, 7, 30 and 0, only 1 and 30 are kept.
            if (spPeriods[i].minVal == 0 || samplingPeriod%spPeriods[i].minVal != 0) {
                continue;
            }
            exactlyDividedPeriods.add(spPeriods[i].minVal);
        }
        if (exactlyDividedPeriods.isEmpty()) {
            // The message lists every node range as "min ~ max seconds; ".
            String logString = "all the node supported sampling periods could not support DCM configuration, node sampling periods: ";
            for (int i=0; i<spPeriods.length; i++) {
                logString += spPeriods[i].minVal + " ~ ";
                logString += spPeriods[i].maxVal + " seconds; ";
            }
            scheduleUserCallback(userCallback, null, new PluginOperationFailedException(logString));
        }
        else{
            // This takes the largest kept divisor, so the 1 and 30 from the example yield 30.
            int maxValue = 0;
            for (Integer sp : exactlyDividedPeriods) {
                if (maxValue < sp) {
                    maxValue = sp;
                }
            }
            // This is set before the map check, so it keeps the new value even when the lookup
            // fails.
            pluginInstance.nodeSamplingPeriod = maxValue;
            // Both get calls run under the map's lock, so the null check and the value read refer
            // to the same entry.
            synchronized(pluginInstance.samplingFrequencyMap){
                if(pluginInstance.samplingFrequencyMap.get(maxValue) == null){
                    String logString = "Could not find corresponding rawSamplingPeriod in frequency Map!";
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(logString));
                    return 0;
                }
                pluginInstance.nodeRawSamplingPeriod = pluginInstance.samplingFrequencyMap.get(maxValue).byteValue();
            }

            pluginInstance.dcmSamplingPeriod = samplingPeriod;
            // Monitoring is switched on only once both periods and the raw byte are stored.
            pluginInstance.isPowerMonitoring.set(true);
            scheduleUserCallback(userCallback, null, null);
        }

        return 0;
    }
}
