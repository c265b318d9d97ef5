package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.dcmilib.DcmiPowerPolicyData;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;

/**
 * Sets the power limit or sampling period through a chain of steps: read the policy, deactivate
 * it, set the new values, then reactivate it.
 */
public class DcmiSetControlPolicyEventHandler extends Dcmi10EventHandler {

    DcmiPolicyParamType paramType;
    int paramValue;
    /**
     * Step the next response belongs to: 1 get limit, 2 deactivate, 3 set, 4 activate. 0 ignores
     * responses.
     */
    int curPhase;

    /**
     * Construct and initialize a new instance.
     *
     * @param userCallback
     *            is the callback specified by the caller
     * @param commandExecutor
     *            permit to communicate with the plateform
     */
    public DcmiSetControlPolicyEventHandler(NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor, DcmiPolicyParamType parameterType, int param) {

        super(userCallback, commandExecutor);
        this.paramType = parameterType;
        this.paramValue = param;
    }

    @Override
    public int handleEvent(Object data, Throwable e) {
        switch (this.curPhase) {
            case 1:
                onRecvGetPowerLimitResponse(data, e);
                break;
            case 2:
                onRecvDeactivePowerLimitResponse(data, e);
                break;
            case 3:
                onRecvSetPowerLimitResponse(data, e);
                break;
            case 4:
                onRecvActivePowerLimitResponse(data, e);
                break;
        default:  	
            break;
        }
        return 0;
    }

    public void issueCommand() throws PluginIllegalArgumentException {
        if (this.commandExecutor == null) {
            scheduleUserCallback(userCallback, null, new PluginIllegalArgumentException("command executor is null!"));
            return;
        }
        // Check if the current value is queried, if is queried check the match
        // with the expected value else issue the get command.
        if (this.paramType == DcmiPolicyParamType.POWER_LIMIT
                && this.commandExecutor.getCurPolicy().getPolicyStatus()
                && this.commandExecutor.getCurPolicy().getPowerLimit() == this.paramValue) {
            scheduleUserCallback(userCallback, null, null);
        } else {
            this.curPhase = 1;
            this.commandExecutor.getDcmiPowerLimit(this);
        }
    }

    /**
     * process data returned from target server, in this state it is response
     * for getDcmiPowerLimit command from target server.
     *
     * @param data
     *            is the response data
     * @param status
     *            is the command execution status
     */
    public void onRecvGetPowerLimitResponse(Object data, Throwable status) {
        if (null != status) {
            //Check if there is error that could be due to the policy not set
            boolean isInit = false;
            if (status instanceof PluginOperationFailedException) {
                PluginOperationFailedException ex = (PluginOperationFailedException) status;
                //no power limit set yet, so the new setting is applied directly
                if (ex.getOperationFailureCompletionCode() == -128) {
                    isInit = true;
                }
            }
            if (isInit) {
                this.curPhase = 3;
                // A clone is changed so the cached policy stays as it was until the device accepts
                // the change.
                DcmiPowerPolicyData tempPolicy = (DcmiPowerPolicyData) this.commandExecutor.getCurPolicy().clone();
                switch (this.paramType) {
                    case POWER_LIMIT:
                        tempPolicy.setPowerLimit(this.paramValue);
                        break;
                    case SAMPLING_PERIOD:
                        tempPolicy.setSamplingPeriod(this.paramValue);
                        break;
                    default:
                        scheduleUserCallback(userCallback, null, new PluginOperationFailedException("Invalid parameter type = " +  this.paramType));
                        return;
                }
                try {
                this.commandExecutor.setDcmiPowerLimit(tempPolicy, this);
                } catch (Exception ex) {
                	scheduleUserCallback(userCallback, null, ex);
                }
                return;
            } else if (!(status instanceof PluginOperationFailedException)) {
                scheduleUserCallback(userCallback, null, status);
                return;
            }
        }
        if (data == null) {
            scheduleUserCallback(userCallback, null,
                    new PluginOperationFailedException("invalide response data or current state"));
            return;
        }
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) data;
        byte[] dcmiDatas = rspMsg.getAddData();
        // response get power limit data length
        if (dcmiDatas.length < 14) {
            scheduleUserCallback(userCallback, true, new PluginOperationFailedException("Invalid response message length"));
            return;
        }
        // we already know these payload is DCMI command, so we only check
        // integrity code
        if (dcmiDatas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            scheduleUserCallback(userCallback, true, new PluginOperationFailedException(
                    "Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return;
        }
        // Layout from index 3: 1 byte exception action, 2 bytes limit, 4 bytes correction time, 2
        // skipped trigger bytes, 2 bytes sampling period, all little-endian.
        int startIdx = 3;
        this.commandExecutor.getCurPolicy().setExceptionAction(dcmiDatas[startIdx++]);
        this.commandExecutor.getCurPolicy().setPowerLimit(ByteArrayUtil.int2FromByteArrayLsbFirst(dcmiDatas, startIdx));
        startIdx += 2;
        this.commandExecutor.getCurPolicy().setCorrectionTime(ByteArrayUtil.intFromByteArrayLsbFirst(dcmiDatas, startIdx));
        startIdx += 4;
        //skip policy trigger type part 
        startIdx += 2;
        this.commandExecutor.getCurPolicy().setSamplingPeriod(ByteArrayUtil.int2FromByteArrayLsbFirst(dcmiDatas, startIdx));
        
        switch (this.paramType) {
            case POWER_LIMIT:
                this.curPhase = 2;
                try {
                    // The limit is deactivated before a new one is written; the reply comes back
                    // in phase 2.
                    this.commandExecutor.activeDeactivePowerLimit(false, this);
                } catch (Exception t) {  debugPrint("Exception occurred for deactive power limit: " + t.getMessage());
                	scheduleUserCallback(userCallback, null, t);
                }
                break;
            case SAMPLING_PERIOD:
                DcmiPowerPolicyData newSetting = (DcmiPowerPolicyData) this.commandExecutor.getCurPolicy().clone();
                // Nothing is sent if the device already uses the requested period.
                if (newSetting.getSamplingPeriod() == this.paramValue) {
                    scheduleUserCallback(userCallback, null, null);
                    break;
                }
                this.curPhase = 3;
                newSetting.setSamplingPeriod(this.paramValue);
                try {
                	this.commandExecutor.setDcmiPowerLimit(newSetting, this);
                } catch (Exception ex) {
                	scheduleUserCallback(userCallback, null, ex);
                }
                break;
            default:
                scheduleUserCallback(userCallback, null, new PluginOperationFailedException("Invalid parameter type = " +  this.paramType));
                break;
        }

    }

    /**
     * process data returned from target server, in this state it is response
     * for deactiveDcmiPowerLimit command from target server. when set power
     * limit, before apply new settings, we have to deactive it at first.
     *
     * @param data
     *            is the response message
     * @param status
     *            is the command execution status
     */
    public void onRecvDeactivePowerLimitResponse(Object data, Throwable status) {
        if (null != status) {
            scheduleUserCallback(userCallback, null, status);
            return;
        }
        if (data == null) {
            scheduleUserCallback(userCallback, null,
                    new PluginOperationFailedException("invalide response data or current state"));
            return;
        }
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) data;
        Exception ee = null;
        byte[] dcmiDatas = rspMsg.getAddData();
        if (dcmiDatas.length == 0) {
            ee = new PluginOperationFailedException("Invalid response message length = " + dcmiDatas.length);
        } else if (dcmiDatas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            ee = new PluginOperationFailedException("Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE);
        }

        if (null != ee) {
            scheduleUserCallback(userCallback, null, ee);
        } else {
        	//set the status of the current policy to disabled.
        	this.commandExecutor.getCurPolicy().SetPolicyStatus(false);
            this.curPhase = 3;
            DcmiPowerPolicyData tempPolicy = (DcmiPowerPolicyData) this.commandExecutor.getCurPolicy().clone();
            switch (this.paramType) {
            case POWER_LIMIT:
                tempPolicy.setPowerLimit(this.paramValue);
                break;
            default:
                ee = new PluginOperationFailedException("Invalid parameter type = " +  this.paramType);
                break;
            }
            
            if (ee != null) {
                scheduleUserCallback(userCallback, null, ee);
            } else {
                try {
                    this.commandExecutor.setDcmiPowerLimit(tempPolicy, this);
                } catch (Exception t) {
                    scheduleUserCallback(userCallback, null, t);
                }
            }
        }
    }

    /**
     * process data returned from target server, in this state it is response
     * for setDcmiPowerLimit command from target server.
     *
     * @param data
     *            is the response message
     * @param status
     *            is the command execution status
     */
    public void onRecvSetPowerLimitResponse(Object data, Throwable status) {
        if (null != status) {
            if(status instanceof PluginOperationFailedException){
                PluginOperationFailedException ex = (PluginOperationFailedException) status;
                byte completionCode = ex.getOperationFailureCompletionCode();
                // On -123 the correction time is doubled and the set, with the requested value, sent
                // again, as long as twice the value stays within the sampling period; e.g. 1000
                // becomes 2000 with a 5000 period. Once that limit is passed, the error falls
                // through to the data check.
                if (completionCode == -123){
                    int corrTime = this.commandExecutor.getCurPolicy().getCorrectionTime();
                    int samplingPeriod = this.commandExecutor.getCurPolicy().getSamplingPeriod();
                    // 2 times correction time should not be bigger than sampling period
                    if((2*corrTime) <= samplingPeriod){
                        this.commandExecutor.getCurPolicy().setCorrectionTime(2*corrTime);
                        DcmiPowerPolicyData retryPolicy = (DcmiPowerPolicyData) this.commandExecutor.getCurPolicy().clone();
                        if (this.paramType == DcmiPolicyParamType.POWER_LIMIT) {
                            retryPolicy.setPowerLimit(this.paramValue);
                        } else {
                            retryPolicy.setSamplingPeriod(this.paramValue);
                        }
                        try {
                        	this.commandExecutor.setDcmiPowerLimit(retryPolicy, this);
                        } catch (Exception ex1) {
                        	scheduleUserCallback(userCallback, null, ex1);
                        }
                        return;
                    }
                }
                else if (completionCode == -124){
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(ex.getMessage(),
                            PluginOperationFailureReason.POWER_LIMIT_OUT_OF_RANGE, ex.getOperationFailureCompletionCode(),
                            ex.getOperationFailureCommandCode()));
                    return;
                }
                else if (completionCode != 0
                        && completionCode != -128
                        && completionCode != -119) {
                    scheduleUserCallback(userCallback, null, new PluginOperationFailedException(ex.getMessage(),
                            PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED, ex.getOperationFailureCompletionCode(),
                            ex.getOperationFailureCommandCode()));
                    return; // not intend to handle now
                }
            }
            else {
                scheduleUserCallback(userCallback, null, status);
                return;
            }
        }
        if (data == null) {
            scheduleUserCallback(userCallback, null,
                    new PluginOperationFailedException("invalide response data or current state"));
            return;
        }
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) data;
        Exception exp = null;
        byte[] dcmiDatas = rspMsg.getAddData();

        if (dcmiDatas.length == 0) {
            exp = new PluginOperationFailedException("Invalid response message length = " + dcmiDatas.length);
        } else if (dcmiDatas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            exp = new PluginOperationFailedException("Fail to get the supported platform capabilities", PluginOperationFailureReason.BAD_INTEGRITY_CODE);
        }
        // Only a power-limit change is reactivated. A sampling period the device accepted is
        // cached as such.
        if (null == exp && this.paramType == DcmiPolicyParamType.POWER_LIMIT) {
            this.curPhase = 4;
            try {
               this.commandExecutor.activeDeactivePowerLimit(true, this);
            } catch (Exception ex1) { debugPrint("Exception occurred for active power limit: " + ex1.getMessage());
            scheduleUserCallback(userCallback, null, ex1);
            }
        } else {
            if (null == exp) {
                this.commandExecutor.getCurPolicy().setSamplingPeriod(this.paramValue);
            }
            scheduleUserCallback(userCallback, null, exp);
        }
    }

    /**
     * process data returned from target server, in this state it is response
     * for activateDcmiPowerLimit command from target server.
     *
     * @param data
     *            is the response message
     * @param status
     *            is the command execution status
     */
    public void onRecvActivePowerLimitResponse(Object data, Throwable status) {
        if (null != status) {
            scheduleUserCallback(userCallback, null, status);
            return;
        }
        if (data == null) {
            scheduleUserCallback(userCallback, null,
                    new PluginOperationFailedException("invalide response data or current state"));
            return;
        }
        IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) data;
        Exception ee = null;
        byte[] dcmiDatas = rspMsg.getAddData();
        if (dcmiDatas.length == 0) {
            ee = new PluginOperationFailedException("Invalid response message length = " + dcmiDatas.length);
        } else if (dcmiDatas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            ee = new PluginOperationFailedException("Fail to get the supported platform capabilities",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE);
        }
        // The cache follows the device only when the activation succeeded.
        if (null == ee) {
            this.commandExecutor.getCurPolicy().setPowerLimit(paramValue);
            this.commandExecutor.getCurPolicy().SetPolicyStatus(true);
        }
        scheduleUserCallback(userCallback, null, ee);
    }
}
