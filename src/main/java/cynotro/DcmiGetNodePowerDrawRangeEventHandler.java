/*
 * Finds the lowest and highest node power limits that a node accepts by sending DCMI
 * set-power-limit requests and narrowing a window after each accept or reject. The constructor
 * loads the product's configured range, timing and step sizes and prepares one policy object.
 * issueCommand picks the starting phase, trySetPowerLimit sends each probe, and handleEvent takes
 * every reply and moves through the phases held in curPhase. A found range is stored through
 * pluginInstance.setPowerDrawRange and passed to the user callback.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.DcmiPowerPolicyData;

public class DcmiGetNodePowerDrawRangeEventHandler extends Dcmi10EventHandler {

    int curPhase;
    PowerDrawRange configuredRange;
    /**
     * Holds the range being built, taken from pluginInstance.getPowerDrawRange. The search writes
     * its minPowerDraw and maxPowerDraw fields directly before storing it back.
     */
    PowerDrawRange powerDrawRange;
    /**
     * min and max bracket the search: in the bisection phases one end is treated as rejected and
     * the other as accepted. powerLimit is the value currently being probed.
     */
    int min;
    int max;
    int powerLimit;
    int samplingPeriod;
    // in unit of MS
    int correctionTime;

    DcmiPowerPolicyData policyData;
    /**
     * Step sizes for the search. When null, issueCommand skips probing and reports the configured
     * range as it is.
     */
    PowerRangeSearchParameters paras;

    // Used to record whether the min node power limit is settable
    boolean isMinLimitSettable;


    CynoTroImpl pluginInstance;

    public DcmiGetNodePowerDrawRangeEventHandler(NodeCommEventHandler userCallback,
                                                 Dcmi10CommandExecutor commandExecutor, String productName,
            CynoTroImpl pluginInstance) {
        super(userCallback, commandExecutor);
        // Unknown products fall back to the "default" entries. The correction-time and
        // sampling-period tables must hold an entry for the chosen name, because minVal is read
        // from the lookup without a null check.
        if (Dcmi10Config.powerLimitRangeTable.containsKey(productName)) {
            configuredRange = Dcmi10Config.powerLimitRangeTable.get(productName);
            // Convert seconds to milliseconds
            correctionTime = Dcmi10Config.correctionTimeRangeTable.get(productName).minVal * 1000;
            samplingPeriod = Dcmi10Config.samplingPeriodRangeTable.get(productName).minVal;
            paras = Dcmi10Config.powerRangeSearchParametersTable.get(productName);
        } else {
            String defaultName = "default";
            configuredRange = Dcmi10Config.powerLimitRangeTable.get(defaultName);
            // Convert seconds to milliseconds
            correctionTime = Dcmi10Config.correctionTimeRangeTable.get(defaultName).minVal * 1000;
            samplingPeriod = Dcmi10Config.samplingPeriodRangeTable.get(defaultName).minVal;
            paras = Dcmi10Config.powerRangeSearchParametersTable.get(defaultName);
        }

        // One policy object is reused for every probe. Only its power limit changes, in
        // trySetPowerLimit, and the exception action comes from the executor's current policy.
        policyData = new DcmiPowerPolicyData();
        policyData.setCorrectionTime(correctionTime);
        policyData.setExceptionAction(commandExecutor.getCurPolicy().getExceptionAction());
        policyData.setSamplingPeriod(samplingPeriod);

        this.pluginInstance = pluginInstance;
        powerDrawRange = pluginInstance.getPowerDrawRange();
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        if (paras == null) {
            pluginInstance.setPowerDrawRange(configuredRange);
            scheduleUserCallback(userCallback, configuredRange, null);
        } else {
            // The range is read again so that one stored since construction is used. If it still
            // equals the configured range, a full search starts from the configured minimum.
            // Otherwise phases 3 and 4 first check the stored endpoints.
            powerDrawRange = pluginInstance.getPowerDrawRange();
            if ((powerDrawRange.minPowerDraw == configuredRange.minPowerDraw)
                    && (powerDrawRange.maxPowerDraw == configuredRange.maxPowerDraw)) {

                // Try to find the minimum node power limit first
                min = configuredRange.minPowerDraw;
                max = configuredRange.maxPowerDraw;
                powerLimit = min;
                curPhase = 0;
                trySetPowerLimit(powerLimit);
            } else {
                // Verify the min power draw is settable?
                curPhase = 3;
                trySetPowerLimit(powerDrawRange.minPowerDraw);
            }
        }
    }

    /**
     * Called once per probe reply and returns 0 in every case. An error that is not a
     * PluginOperationFailedException with completion code -124 goes to the user callback and stops
     * probing. Code -124 counts as "limit not accepted" and drives the search.
     */
    @Override
    public int handleEvent(Object result, Throwable e) {

        switch (curPhase) {
        case 0:
            // Find the first settable power limit
            if (e != null) {
                // Phase 0 steps up by firstUpStep until a limit is accepted. For example, with a
                // configured range of 100 to 500 and a step of 50, 100 is rejected (min 100), then
                // 150 is accepted (max 150), and phase 1 bisects from 125.
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    min = powerLimit;
                    powerLimit = powerLimit + paras.firstUpStep;
                    if (powerLimit > max) {
                        scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                                "Fail to find the power draw range: " + "the min node power limit is more than " + max
                                        + " watts"));
                    } else {
                        trySetPowerLimit(powerLimit);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {

                // This is the first accepted value, so the minimum lies between the last rejected
                // value and this one.
                max = powerLimit;
                powerLimit = (min + max) / 2;
                curPhase = 1;
                trySetPowerLimit(powerLimit);

            }
            break;
        case 1:
            // Finding the minimum node power limit
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // The rejected probe is one watt under the accepted bound, so that bound is
                    // the minimum. Phase 2 then searches for the maximum from just under the
                    // configured maximum.
                    if (max - powerLimit == 1) {
                        powerDrawRange.minPowerDraw = max;
                        curPhase = 2;
                        min = max;
                        max = configuredRange.maxPowerDraw;
                        powerLimit = max - 1;
                        trySetPowerLimit(powerLimit);
                    } else {
                        min = powerLimit;
                        powerLimit = (max + min) / 2;
                        trySetPowerLimit(powerLimit);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                // The accepted probe is one watt above the rejected bound, or equal to it when the
                // bracket is a single watt. For example, with firstUpStep 1, min 100 and max 101
                // give a probe of 100.
                if ((powerLimit - min == 1 || (powerLimit == min))) {
                    powerDrawRange.minPowerDraw = powerLimit;
                    curPhase = 2;

                    // The power limit has been found, so try to find the maximum node power limit
                    min = powerLimit;
                    max = configuredRange.maxPowerDraw;
                    // Phase 2 starts one watt under the configured maximum. If that probe is
                    // accepted, it becomes the maximum at once, because max - powerLimit is 1.
                    powerLimit = max - 1;
                    trySetPowerLimit(powerLimit);
                } else {
                    max = powerLimit;
                    powerLimit = (min + max) / 2;
                    trySetPowerLimit(powerLimit);
                }
            }
            break;
        case 2:
            // Find maximum settable node power limit
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // A reject just above the accepted bound makes min the maximum. Otherwise the
                    // probe becomes the new upper bound.
                    if (powerLimit - min == 1) {
                        powerDrawRange.maxPowerDraw = min;
                        pluginInstance.setPowerDrawRange(powerDrawRange);
                        scheduleUserCallback(userCallback, powerDrawRange, null);
                    } else {
                        max = powerLimit;
                        powerLimit = (min + max) / 2;
                        trySetPowerLimit(powerLimit);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                if (max - powerLimit == 1) {
                    powerDrawRange.maxPowerDraw = powerLimit;
                    pluginInstance.setPowerDrawRange(powerDrawRange);
                    scheduleUserCallback(userCallback, powerDrawRange, null);
                } else {
                    min = powerLimit;
                    powerLimit = (min + max) / 2;
                    trySetPowerLimit(powerLimit);
                }
            }
            break;
        case 3:
            // Verifying the min node power limit whether is settable
            if (e != null) {
                // Phase 3 records whether the stored minimum is still accepted. Either way, phase
                // 4 then probes the stored maximum.
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // Min node limit is not settable
                    isMinLimitSettable = false;

                    // Verifying the max node power limit whether is settable
                    curPhase = 4;
                    trySetPowerLimit(powerDrawRange.maxPowerDraw);
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                isMinLimitSettable = true;

                // Verifying the max node power limit whether is settable
                curPhase = 4;
                trySetPowerLimit(powerDrawRange.maxPowerDraw);
            }
            break;
        case 4:
            // Verifying the max node power limit whether is settable
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // Max node power limit is not settable
                    if (!isMinLimitSettable) {
                        // Both are not settable. Try to find the power range
                        min = configuredRange.minPowerDraw;
                        max = configuredRange.maxPowerDraw;
                        powerLimit = min;
                        // Neither stored endpoint is accepted, so the search restarts from the
                        // configured range. The stored range's fields are overwritten as new
                        // values are found.
                        curPhase = 0;
                        trySetPowerLimit(powerLimit);
                    } else {
                        // Only the max node power limit is not settable, and the min node power limit is settable.
                        // To find the power draw range difference

                        max = powerDrawRange.maxPowerDraw - paras.downStep;
                        // Phase 5 steps down from the stored maximum by downStep until a limit is
                        // accepted. For example, with a stored maximum of 400 and a step of 20, it
                        // probes 380, 360 and so on, and fails once below the stored minimum.
                        curPhase = 5;
                        trySetPowerLimit(max);

                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                if (isMinLimitSettable) {
                    // Min is settable, and max is settable.
                    pluginInstance.setPowerDrawRange(powerDrawRange);
                    scheduleUserCallback(userCallback, powerDrawRange, null);
                } else {
                    // Min is not settable, and max is settable. Try to find the power range difference
                    min = powerDrawRange.minPowerDraw + paras.upStep;
                    // Phase 6 mirrors phase 5 upward from the stored minimum in upStep increments
                    // and fails once past the stored maximum.
                    curPhase = 6;
                    trySetPowerLimit(min);
                }
            }
            break;
        case 5:
            // Find the least power draw difference in case min node power limit is settable, and max node power limit
            // is not settable
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    max = max - paras.downStep;
                    if (max < powerDrawRange.minPowerDraw) {
                        scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                                "Fail to find the power draw range: "
                                        + "the power draw range difference is less than" + paras.downStep + " watts"));
                    } else {
                        trySetPowerLimit(max);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                // The maximum lies between this accepted value and the rejected one a step above,
                // and phase 7 bisects that window. For example, 360 accepted gives a window of 360
                // to 380 and a first probe of 370.
                min = max;
                max = max + paras.downStep;
                powerLimit = (min + max) / 2;
                curPhase = 7;
                trySetPowerLimit(powerLimit);
            }
            break;
        case 6:
            // Find the least power draw difference in case max node power limit is settable, and min node power limit
            // is not settable
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    min = min + paras.upStep;
                    if (min > powerDrawRange.maxPowerDraw) {
                        scheduleUserCallback(userCallback, null, new PluginOperationFailedException(
                                "Fail to find the power draw range:" + "the power draw range difference is less than"
                                        + paras.upStep + " watts"));
                    } else {
                        trySetPowerLimit(min);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                // The minimum lies between this accepted value and the rejected one a step below,
                // and phase 8 bisects that window. For example, a stored minimum of 100, upStep 20
                // and 120 accepted give 100 to 120 and a probe of 110.
                max = min;
                min = min - paras.upStep;
                powerLimit = (min + max) / 2;
                curPhase = 8;
                trySetPowerLimit(powerLimit);
            }
            break;
        case 7:
            // Find maximum settable node power limit
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // Phase 7 ends as phase 2 does: a reject just above the accepted bound makes
                    // min the maximum, and an accept just below the rejected bound makes the probe
                    // the maximum.
                    if (powerLimit - min == 1) {
                        powerDrawRange.maxPowerDraw = min;
                        pluginInstance.setPowerDrawRange(powerDrawRange);
                        scheduleUserCallback(userCallback, powerDrawRange, null);
                    } else {
                        max = powerLimit;
                        powerLimit = (min + max) / 2;
                        trySetPowerLimit(powerLimit);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                if (max - powerLimit == 1) {
                    powerDrawRange.maxPowerDraw = powerLimit;
                    pluginInstance.setPowerDrawRange(powerDrawRange);
                    scheduleUserCallback(userCallback, powerDrawRange, null);
                } else {
                    min = powerLimit;
                    powerLimit = (min + max) / 2;
                    trySetPowerLimit(powerLimit);
                }
            }
            break;
        case 8:
            // Find minimum settable node power limit
            if (e != null) {
                if ((e instanceof PluginOperationFailedException)
                        && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() == -124) {
                    // Phase 8 mirrors phase 1. A reject just under the accepted bound makes max
                    // the minimum, and an accept just above the rejected bound makes the probe the
                    // minimum. The stored maximum stays as verified in phase 4.
                    if (max - powerLimit == 1) {
                        powerDrawRange.minPowerDraw = max;
                        pluginInstance.setPowerDrawRange(powerDrawRange);
                        scheduleUserCallback(userCallback, powerDrawRange, null);
                    } else {
                        min = powerLimit;
                        powerLimit = (min + max) / 2;
                        trySetPowerLimit(powerLimit);
                    }
                } else {
                    scheduleUserCallback(userCallback, null, e);
                }
            } else {
                if (powerLimit - min == 1) {
                    powerDrawRange.minPowerDraw = powerLimit;
                    pluginInstance.setPowerDrawRange(powerDrawRange);
                    scheduleUserCallback(userCallback, powerDrawRange, null);
                } else {
                    max = powerLimit;
                    powerLimit = (min + max) / 2;
                    trySetPowerLimit(powerLimit);
                }
            }
            break;
        }
        return 0;
    }

    /**
     * Sends one probe. The reply comes back later through handleEvent on this handler. An
     * exception thrown while sending goes straight to the user callback and ends the search.
     */
    public void trySetPowerLimit(int powerLimitValue) {
        policyData.setPowerLimit(powerLimitValue);
        try {
            commandExecutor.setDcmiPowerLimit(policyData, this);
        } catch (Exception t) {
            debugPrint("Exception occurred for set power limit: " + t.getMessage());
            scheduleUserCallback(userCallback, null, t);
        }
    }
}
