/*
 * Collects DCMI power readings for one node into a newest-first buffer on the plugin instance and
 * answers power requests with a time-weighted summary of that buffer. issueCommand either answers
 * at once from the buffer or queues the caller, then makes sure a periodic task on the shared
 * timer runs at the current node period. On each tick, queryPowerData sends a reading request
 * whose reply comes back to handleEvent. handleEvent turns the reply, an error or a system-off
 * status into one buffer entry, trims the buffer, then answers the queued callers through
 * getAggregatedPowerData. The buffer, caller queue and monitor task live on the plugin instance,
 * and each is guarded by its own lock.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.util.Timer;
import java.util.TimerTask;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiGetPowerReadingEventHandler extends Dcmi10EventHandler {
    
    // Use by DCMI node power measurements. Used to provide power
    // data to engine when node is in power state S5.
    // Default to ten Watts.
    private static int nodeShutdownPower = 10;
    /**
     * One timer thread, shared by every instance of this handler, runs the periodic polling tasks
     * of all nodes.
     */
    public static Timer timer = new Timer();
    private CynoTroImpl pluginInstance;
    /**
     * Reason for the last null result of getAggregatedPowerData; handleEvent passes it to queued
     * callers when no summary is available.
     */
    private Throwable failureException = null;
    
    public DcmiGetPowerReadingEventHandler(NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor, CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        this.pluginInstance = pluginInstance;
    }
    
    @Override
    public int handleEvent(Object arg, Throwable e) {
        // Each path below that does not return early builds one buffer entry. powerData is set
        // only on success and e carries the error otherwise, so readers must check e before
        // powerData.
        DcmiPowerMonitorData dcmiPowerData = new DcmiPowerMonitorData();
        Throwable failureReason = null;
        PowerMeasurementData pwData = new PowerMeasurementData();
        
        if (e != null) {
            failureReason = e;
        } else if (arg == null) {                
            failureReason = new PluginOperationFailedException(
                    "invalid response data");
        }        
        if (failureReason == null) {                
            // Handle SystemOn Status data
            if (arg instanceof SystemOnStatusData) {
                SystemOnStatusData systemStatus = (SystemOnStatusData) arg;
                if (systemStatus.isSystemOn == false) {
                    // When node is in S5 state import(report) 
                    // fixed data and save into buffer.
                    pwData.avgValue = nodeShutdownPower;
                    pwData.minValue = nodeShutdownPower;
                    pwData.maxValue = nodeShutdownPower;
                    pwData.currentValue = nodeShutdownPower;
                    dcmiPowerData.e = null;
                    dcmiPowerData.powerData = pwData;
                    dcmiPowerData.timestamp = System.currentTimeMillis();
                    dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
                } else {
                    // System is on, but no power reading is available.
                    PluginLogger.error("[" + this.commandExecutor.getIPAddress() + "], " +
                            "System is on, but power measurement is not avaiable");
                    // Stored as an error entry, so aggregation skips it.
                    failureReason = new PluginOperationFailedException("System is on, but " +
                            "the power measurement is not available");
                    dcmiPowerData.timestamp = System.currentTimeMillis();
                    dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
                    dcmiPowerData.e = failureReason;
                }
            } else {
                // Handle regular data
                IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) arg;
                byte[] data = rspMsg.getAddData();
                
                // The fields read below need 18 bytes: the ID, four 2-byte readings, two 4-byte
                // fields and the state byte at index 17.
                if (data == null || data.length < 18) {
                        failureReason = new PluginOperationFailedException(
                            "Invalid response message length" + (data == null ? 0 : data.length));
                    
                } else {
        
                    // The first byte must match the DCMI extension identifier; otherwise the reply
                    // is reported as an integrity failure.
                    if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                        failureReason = new PluginOperationFailedException(
                            "Fail to get power reading", 
                            PluginOperationFailureReason.BAD_INTEGRITY_CODE); 
                    } else {
                            
                        // Readings are 2-byte values, low byte first, at indices 1, 3, 5 and 7;
                        // for example bytes 0x2C 0x01 give 0x012C = 300.
                        int idx = 1;
                        pwData.currentValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                        idx += 2;     
                                    
                        pwData.minValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                        idx += 2;
                                    
                        pwData.maxValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                        idx += 2;
                                
                        pwData.avgValue = ByteArrayUtil.int2FromByteArrayLsbFirst(data, idx);
                        
                        // From the average at index 7, skipping its 2 bytes and two 4-byte fields
                        // lands on the state byte at index 17.
                        idx += (2 + 4 + 4);
                        int status = ByteArrayUtil.int1FromByteArray(data, idx);
        
                        //
                        // If A_ReadingState is 0, then send another IPMI command
                        // to pool system state.
                        // 
                        if ((status & (1 << 6)) == 0) {
                            // This means that system power state is in S4/S5
                            // If we are in this state, we have to report fixed data to
                            // Engine for power measurement.
                            this.commandExecutor.getIpmiInstance().getMeasurement(
                                NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, this);
                            // Returning here adds nothing to the buffer and notifies no one; both
                            // happen when the status reply reaches this method.
                            return 0;
                        } else {
                            dcmiPowerData.powerData = pwData;
                        }
                    }
                }
                // e stays null here only when a reading was parsed and kept.
                dcmiPowerData.e = failureReason;
                dcmiPowerData.timestamp = System.currentTimeMillis();
                dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
            }
        } else {
            dcmiPowerData.timestamp = System.currentTimeMillis();
            dcmiPowerData.timeTaskInterval = pluginInstance.lastNodeSamplingPeriod;
            dcmiPowerData.e = failureReason;
        }

        //
        // update the power buffer
        //
        synchronized (pluginInstance.powerDataList) {
            // Newest entries go to the front, so getFirst is the latest sample and removeLast
            // drops the oldest.
            pluginInstance.powerDataList.addFirst(dcmiPowerData);
            // The buffer keeps fewer than dcm/last + 1 entries. For example, 60/10 + 1 = 7. A longer
            // node period lowers that bound below the size, so entries are removed until it holds.
            // A zero interval means monitoring was never set up, so the buffer is emptied.
            if (pluginInstance.lastNodeSamplingPeriod != 0) {
                while (pluginInstance.powerDataList.size() >=
                        (pluginInstance.dcmSamplingPeriod / pluginInstance.lastNodeSamplingPeriod +1)) {
                    pluginInstance.powerDataList.removeLast();
                }
            } else {
                pluginInstance.powerDataList.clear();
            }
        }
        
        //
        // notify the waiting list of power reading requests
        //        
        synchronized(pluginInstance.callerList) {
            // Every waiting caller is answered in this pass. Each gets a fresh aggregation, and
            // failureException is read right after the call that set it.
            while (!pluginInstance.callerList.isEmpty()) {
                PowerMeasurementData powerData = getAggregatedPowerData();
                if (powerData != null) {
                    scheduleUserCallback(pluginInstance.callerList.removeFirst(),
                            powerData, null);
                } else {
                    scheduleUserCallback(pluginInstance.callerList.removeFirst(),
                            null, this.failureException);
                }
            }
        }

        return 0;
    }
    
    /**
     * Answers one caller, either from the buffer or after the next reading arrives, and keeps a
     * single polling task running at the current node period.
     */
    public void issueCommand() throws PluginIllegalArgumentException {

        // Monitoring must be on and a node period set; otherwise the caller gets an error
        // completion and nothing is polled.
        if (pluginInstance.nodeSamplingPeriod == 0 || !pluginInstance.isPowerMonitoring.get()) {
            this.scheduleUserCallback(this.userCallback, null, 
                new PluginOperationFailedException("Sampling period has not been set",
                    PluginOperationFailureReason.ERROR_COMPLETION_CODE, 
                    (byte)0x80, (byte) 0x02));
            return;
        }
    
        // check if there is available buffered data in the time cycle
        // if there is, report them directly
        PowerMeasurementData powerMeasurementData = getAggregatedPowerData();
        if (powerMeasurementData != null) {
            this.scheduleUserCallback(this.userCallback, powerMeasurementData, null);
        } else {
            synchronized(pluginInstance.callerList) {
                // Queued callers are answered by handleEvent once the next reading has been
                // buffered.
                pluginInstance.callerList.addLast(this.userCallback);
            }
        }
        
        synchronized (pluginInstance.powerMonitorLock) {
            // A changed node period cancels the running task, so a new one is created below at the
            // new rate.
            if (pluginInstance.nodeSamplingPeriod != pluginInstance.lastNodeSamplingPeriod 
                    && pluginInstance.powerMonitorTask != null) {
                pluginInstance.powerMonitorTask.cancel();
                pluginInstance.powerMonitorTask = null;
            }

            if (pluginInstance.powerMonitorTask == null) {
                pluginInstance.powerMonitorTask = new TimerTask() {
                    @Override
                    public void run() {
                        queryPowerData();
                    }
                };
                // The task, the buffer trimming and aggregation all read the last* copies, so
                // these are updated together with the new schedule.
                pluginInstance.lastNodeSamplingPeriod = pluginInstance.nodeSamplingPeriod;
                pluginInstance.lastNodeRawSamplingPeriod = pluginInstance.nodeRawSamplingPeriod;
                // Both delay and repeat are the period in seconds converted to milliseconds; for
                // example a 10 s period fires every 10000 ms.
                timer.schedule(pluginInstance.powerMonitorTask, pluginInstance.lastNodeSamplingPeriod * 1000, 
                    pluginInstance.lastNodeSamplingPeriod * 1000);
        
                // An immediate request fills the buffer without waiting a whole period for the
                // first tick, and its reply also answers any caller queued above.
                this.commandExecutor.getDcmiPowerReading(this, pluginInstance.lastNodeRawSamplingPeriod, true);
            }
        }
    }

    /**
     * Runs on the shared timer thread once per period.
     */
    public void queryPowerData() {
        try {
            synchronized (pluginInstance.powerMonitorLock) {         
                // When monitoring has been turned off, the task cancels itself, which stops later
                // runs; the request below is still sent for this tick.
                if (!pluginInstance.isPowerMonitoring.get()) {
                    if (pluginInstance.powerMonitorTask != null) {
                        pluginInstance.powerMonitorTask.cancel();
                        pluginInstance.powerMonitorTask = null;
                    }
                }
            }

            this.commandExecutor.getDcmiPowerReading(this, pluginInstance.lastNodeRawSamplingPeriod, true);
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, because one escaping a TimerTask would
            // stop the shared Timer thread and with it every node's polling.
            PluginLogger.error("DCMI node [" + pluginInstance.ip + "] met the exception: " + e.toString());
        }
    }

    /**
     * Returns a time-weighted summary of the buffer, or null with failureException set to the
     * reason.
     */
    public PowerMeasurementData getAggregatedPowerData() {
        long currentTime = System.currentTimeMillis();
        PowerMeasurementData powerMeasurementData;
        int totalPowerData = 0;
        int totalElapsedTime = 0;
        // min starts high and max starts at zero, so the first valid entry replaces both.
        int minValue = 50000;
        int maxValue = 0;
        boolean hasData = false;
        
        synchronized (pluginInstance.powerDataList) {        
            if (pluginInstance.powerDataList.isEmpty()) {
                this.failureException = new PluginOperationFailedException(
                    "there is no available power data in the cycle");
                return null;
            } else if ((currentTime - pluginInstance.powerDataList.getFirst().timestamp) >=
                    (pluginInstance.lastNodeSamplingPeriod * 1000 - 2000)) {
                // The newest entry must be younger than the node period minus 2 s; for example,
                // with a 10 s period it must be under 8000 ms old.
                this.failureException = new PluginOperationFailedException(
                    "there is no latest power data in the cycle");
                return null;
            } else {
                // Only error-free entries younger than the engine period minus 1.5 s count, and
                // each is weighted by the interval it covers.
                for (DcmiPowerMonitorData powerMonitorData : pluginInstance.powerDataList) {
                    if ((currentTime - powerMonitorData.timestamp) < 
                            (pluginInstance.dcmSamplingPeriod * 1000 - 1500) &&
                            powerMonitorData.e == null) {
                        hasData = true;
                        totalPowerData += powerMonitorData.powerData.avgValue * powerMonitorData.timeTaskInterval;
                        totalElapsedTime += powerMonitorData.timeTaskInterval;
                        if (minValue > powerMonitorData.powerData.minValue) {
                            minValue = powerMonitorData.powerData.minValue;
                        }
                        if (maxValue < powerMonitorData.powerData.maxValue) {
                            maxValue = powerMonitorData.powerData.maxValue;
                        }
                    }
                }
                if (hasData) {
                    powerMeasurementData = new PowerMeasurementData();
                    // Example: averages of 100 and 200 W over 10 s each give (1000 + 2000) / 20 =
                    // 150; integer division truncates.
                    powerMeasurementData.avgValue = totalPowerData / totalElapsedTime;
                    // The summary reports its average as the current value too.
                    powerMeasurementData.currentValue = powerMeasurementData.avgValue;
                    powerMeasurementData.minValue = minValue;
                    powerMeasurementData.maxValue = maxValue;
                    this.failureException = null;
                    return powerMeasurementData;
                } else {
                    // When no entry qualified, the newest entry's error becomes the reason for the
                    // null result.
                    this.failureException = pluginInstance.powerDataList.getFirst().e;
                    return null;
                }
            }
        }
    }
    
}
