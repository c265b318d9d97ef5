/*
 * Connects to a node as a chain of asynchronous requests, each of which passes this handler and so
 * calls back into handleEvent, while currentPhase records which reply is expected next. After the
 * IPMI connect it reads DCMI capability parameters, the FRU product name, sensor data and power
 * data, building the plugin's NodeCapabilities step by step and tuning the executor's current
 * policy. Each step sets currentPhase before it issues its request, so the reply reaches the
 * matching case. Failures after the connect go through onRecvException, which disconnects and lets
 * phase 4 report the stored error; the successful end points call the user back with true.
 */
package cynotro;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.dcmilib.Dcmi10IpmiPayloadRequest;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class DcmiConnectEventHandler extends Dcmi10EventHandler {
    /**
     * Plugin whose inband settings, capabilities, product name and connection state this handler
     * reads and updates.
     */
    CynoTroImpl pluginInstance;

    public DcmiConnectEventHandler(NodeCommEventHandler userCallback,
                            Dcmi10CommandExecutor commands,
                            CynoTroImpl pluginInstance) {
        super(userCallback, commands);
        this.pluginInstance = pluginInstance;
    }

    /**
     * Selects the case of handleEvent that the next reply belongs to; values 0 to 10 are used, and
     * each is set just before the request whose reply it handles.
     */
    int currentPhase;
    /**
     * Error saved by onRecvException and handed to the user callback once the disconnect reply
     * arrives in phase 4.
     */
    private Throwable failedException;

    /**
     * Set true only when the supported-capability reply has the power bit; issueCommand resets it,
     * and phase 4 reports its current value, so a failure after that point is reported as true
     * together with the stored error.
     */
    boolean isConnected = false;

    /**
     * Receives every reply of the sequence and always returns 0; a phase outside 0 to 10 does
     * nothing.
     */
    @Override
    public int handleEvent(Object response, Throwable error) {
        switch (currentPhase) {
            case 0: {
                // When all four inband settings are non-empty, inband capability discovery is
                // requested before the connect result is even examined, so it runs whether or not
                // the IPMI connect succeeded.
                if (pluginInstance.inbandAddress.length() > 0
                        && pluginInstance.inbandUser.length() > 0
                        && pluginInstance.inbandPassword.length() > 0
                        && pluginInstance.inbandOsType.length() > 0) {
                    pluginInstance.inbandCommand.getNodeCapabilities();
                }

                // Connect failures go straight to the user callback instead of through
                // onRecvException, so no disconnect is sent.
                if (error != null) {
                    scheduleUserCallback(userCallback, false, error);
                    break;
                }
                if (response == null) {
                    scheduleUserCallback(userCallback, false, new PluginOperationFailedException("invalid response data"));
                    break;
                }
                boolean ipmiConnected = (boolean) response;

                if (ipmiConnected) {
                    currentPhase = 1;
                    try {
                        // Parameter selector 1; its reply is parsed by onRecvSupportedCapabilities
                        // in phase 1.
                        commandExecutor.getDcmiCapabilities((byte) 1, this);
                    } catch (Exception ex) {
                        onRecvException(ex);
                    }
                } else {
                    // isConnected is still false here because issueCommand reset it before
                    // connecting.
                    scheduleUserCallback(userCallback, isConnected, new PluginCommunicationException("ipmi connect failed!"));
                }
                break;
            }
            case 1: {
                if (error != null) {
                    onRecvException(error);
                    break;
                }
                if (response == null) {
                    onRecvException(new PluginOperationFailedException("invalid response data"));
                    break;
                }
                onRecvSupportedCapabilities((IpmiPayloadResponse) response);
                break;
            }

            case 2: {
                if (error != null) {
                    onRecvException(error);
                    break;
                }
                if (response == null) {
                    onRecvException(new PluginOperationFailedException("invalid response data"));
                    break;
                }
                String productName = (String) response;
                pluginInstance.setProductName(productName);
                // The table minimum is scaled by 1000 with a floor of 6000: a minimum of 2 gives
                // 6000, a minimum of 10 gives 10000. Products missing from a table keep the
                // policy's existing value.
                if (Dcmi10Config.correctionTimeRangeTable.containsKey(productName)) {
                    int minvalue = Dcmi10Config.correctionTimeRangeTable.get(productName).minVal;
                    commandExecutor.getCurPolicy().setCorrectionTime(minvalue > 6 ? minvalue * 1000 : 6000);
                }
                if (Dcmi10Config.powerLimitRangeTable.containsKey(productName)) {
                    commandExecutor.getCurPolicy().setPowerLimit(Dcmi10Config.powerLimitRangeTable.get(productName).maxPowerDraw);
                }
                // These five are added to the set stored in phase 1, which at that point contains
                // POWER.
                NodeCapabilities caps = pluginInstance.getCapabilities();
                caps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
                caps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
                caps.addCapability(NodeCapabilityType.POWER_ON);
                caps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
                caps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
                pluginInstance.setCapabilities(caps);
                currentPhase = 3;
                try {
                    // Parameter selector 3; its reply is parsed by onRecvOptAttributes.
                    commandExecutor.getDcmiCapabilities((byte) 3, this);
                } catch (Exception ex) {
                    onRecvException(ex);
                }
                break;
            }

            case 3: {
                if (error != null) {
                    onRecvException(error);
                    break;
                }
                if (response == null) {
                    onRecvException(new PluginOperationFailedException("invalide response data"));
                    break;
                }
                onRecvOptAttributes((IpmiPayloadResponse) response);
                break;
            }
            // Reached only through onRecvException's disconnect; the disconnect's own response and
            // error are ignored and the saved failure is reported instead.
            case 4: {
                pluginInstance.setConnectionState(false);
                scheduleUserCallback(userCallback, isConnected, failedException);
                break;
            }

            case 5: {
                // A failed sensor-info request does not end the connect: thermal support is looked
                // up through IPMI instead and the flow continues in phase 8.
                if (error != null) {
                    currentPhase = 8;
                    try {
                        commandExecutor.getIpmiInstance().getNodeCapabilities(this);
                    } catch (Exception ex) {
                        onRecvException(ex);
                    }
                    break;
                }
                if (response == null) {
                    onRecvException(new PluginOperationFailedException("invalide response data"));
                    break;
                }
                onRecvSensorInfo((IpmiPayloadResponse) response);
                break;
            }
            case 6: {
                // The reply to the deactivate request from phase 6 or 8 is not examined; the
                // power-limit probe always follows, first with exception action 0x11.
                currentPhase = 7;
                try {
                    commandExecutor.getCurPolicy().setExceptionAction((byte) 0x11);
                    commandExecutor.setDcmiPowerLimit(commandExecutor.getCurPolicy(), this);
                } catch (Exception ex) {
                    onRecvException(ex);
                }
                break;
            }
            case 7: {
                // Code 0 stands for no error. A PluginOperationFailedException carries the device
                // completion code so onRecvSetPowerLimit can decide, while any other error aborts
                // the connect.
                byte completionCode = 0;
                if (error != null) {
                    if (error instanceof PluginOperationFailedException) {
                        completionCode = ((PluginOperationFailedException) error).getOperationFailureCompletionCode();
                    } else {
                        onRecvException(error);
                        break;
                    }
                }
                onRecvSetPowerLimit(completionCode);
                break;
            }
            case 8: {
                // An error or empty reply just means no IPMI thermal capability; the flow still
                // moves on to the deactivate step.
                if (error == null && response != null) {
                    NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities) response;
                    if (ipmiNodeCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                        NodeCapabilities nodeCaps = pluginInstance.getCapabilities();
                        nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                        pluginInstance.setCapabilities(nodeCaps);
                        // Marks thermal data as coming from IPMI rather than from the DCMI sensor
                        // path.
                        pluginInstance.setUsingIpmiThermalReading(true);
                    }
                }
                currentPhase = 6;
                try {
                    commandExecutor.activeDeactivePowerLimit(false, this);
                } catch (Exception ex) {
                    onRecvException(ex);
                }
                break;
            }
            case 9: {
                // An error, a reply shorter than five bytes and a zero at index 4 all fall back to
                // the power-reading check in phase 10; only a wrong DCMI extension id aborts here.
                if (error != null) {
                    currentPhase = 10;
                    try {
                        commandExecutor.getDcmiPowerReading(this, 0, true);
                    } catch (Exception ex) {
                        onRecvException(ex);
                    }
                    break;
                } else {
                    IpmiPayloadResponse rspMsg = (IpmiPayloadResponse) response;
                    byte[] data = rspMsg.getAddData();
                    if (data.length < 5) {
                        currentPhase = 10;
                        try {
                            commandExecutor.getDcmiPowerReading(this, 0, true);
                        } catch (Exception ex) {
                            onRecvException(ex);
                        }
                        break;
                    }

                    if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                        onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities",
                                PluginOperationFailureReason.BAD_INTEGRITY_CODE));
                        break;
                    }

                    if (data[4] == 0) {
                        currentPhase = 10;
                        try {
                            commandExecutor.getDcmiPowerReading(this, 0, true);
                        } catch (Exception ex) {
                            onRecvException(ex);
                        }
                        break;
                    }

                    // Otherwise the sensor-info request is issued directly, skipping the
                    // power-reading check.
                    currentPhase = 5;
                    try {
                        commandExecutor.getDcmiSensorInfo((byte) 1, (byte) 64, (byte) 0, (byte) 0, this);
                    } catch (Exception ex) {
                        onRecvException(ex);
                    }
                }

                break;
            }

            case 10: {
                if (error != null) {
                    onRecvException(error);
                    break;
                }

                if (response == null) {
                    onRecvException(new PluginOperationFailedException("Fail to get basic platform capabilities",
                            PluginOperationFailureReason.BAD_INTEGRITY_CODE));
                    break;
                }

                IpmiPayloadResponse rsp = (IpmiPayloadResponse) response;
                byte[] datas = rsp.getAddData();
                // At least 18 bytes are required because index 17 is read below.
                if (datas == null || datas.length < 18 || datas[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
                    onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
                    break;
                }

                //After dcmi capabilities reading, check the power management capability
                if ((datas[17] & 0x40) != 0) { //Bit 6 of power management capability
                    //Replace POWER with INSTANT_POWER
                    NodeCapabilities capabilities = pluginInstance.getCapabilities();
                    capabilities.removeCapability(NodeCapabilityType.POWER);
                    capabilities.addCapability(NodeCapabilityType.INSTANT_POWER);
                    pluginInstance.setCapabilities(capabilities);

                    // Same sensor-info request as phase 9 uses, so both routes meet in phase 5.
                    currentPhase = 5;
                    try {
                        commandExecutor.getDcmiSensorInfo((byte) 1, (byte) 64, (byte) 0, (byte) 0, this);
                    } catch (Exception ex) {
                        onRecvException(ex);
                    }
                } else {
                    onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
                }

                break;
            }

        }
        return 0;
    }

    /**
     * Without an executor the user is called back with a PluginIllegalArgumentException and
     * nothing is sent. Resetting currentPhase and isConnected makes a reused handler start again
     * from phase 0.
     */
    public void issueCommand() throws PluginIllegalArgumentException {
        if (commandExecutor == null) {
            scheduleUserCallback(userCallback,
                    null,
                    new PluginIllegalArgumentException("command executor is null!"));
            return;
        }
        currentPhase = 0;
        isConnected = false;
        commandExecutor.getIpmiInstance().connect(this);

    }

    /**
     * Storing the error and setting phase 4 before disconnecting makes the disconnect reply land
     * in case 4, which clears the connection state and reports the error.
     */
    void onRecvException(Throwable t) {
        currentPhase = 4;
        failedException = t;
        commandExecutor.getIpmiInstance().disconnect(this);
    }

    /**
     * Handles the selector 3 reply from phase 3. A reply shorter than six bytes skips the
     * addressing fields and goes straight to selector 5 in phase 9.
     */
    public void onRecvOptAttributes(IpmiPayloadResponse rspMsg) {
        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            onRecvException(pe);
            return;
        }
        byte[] data = rspMsg.getAddData();
        if (data.length < 6) {
            currentPhase = 9;
            try {
                commandExecutor.getDcmiCapabilities((byte) 5, this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
            return;
        }
        if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return;
        }

        // Index 4 goes to setRsAddr and the high nibble of index 5 becomes the target channel, so
        // 0x70 gives channel 7.
        commandExecutor.setRsAddr(data[4]);

        commandExecutor.setTargetChannelNum((byte) ((data[5] & 0xf0) >> 4));

        // Without POWER the connect ends here as a success, with no power-limit or thermal
        // probing.
        NodeCapabilities caps = pluginInstance.getCapabilities();
        if (caps.isCapabilitySupported(NodeCapabilityType.POWER)) {
            currentPhase = 9;
            try {
                commandExecutor.getDcmiCapabilities((byte) 5, this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
        } else {
            scheduleUserCallback(userCallback, true, null);
        }
    }


    /**
     * Handles the phase 5 reply. data[1] is a signed byte, so values of 0x80 and above count as
     * not positive and take the IPMI fallback just as zero does. Both branches end up in phase 6
     * through the deactivate request.
     */
    public void onRecvSensorInfo(IpmiPayloadResponse rspMsg) {
        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            onRecvException(pe);
            return;
        }
        byte[] data = rspMsg.getAddData();
        if (data.length < 3) {
            onRecvException(new PluginOperationFailedException("Invalid response message length"));
            return;
        }
        if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return;
        }

        if (data.length >= 5 && data[1] > 0) {
            NodeCapabilities caps = pluginInstance.getCapabilities();
            caps.addCapability(NodeCapabilityType.THERMAL);
            pluginInstance.setCapabilities(caps);

            currentPhase = 6;
            try {
                commandExecutor.activeDeactivePowerLimit(false, this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
        } else {
            currentPhase = 8;
            //check the IPMI thermal capability instead
            try {
                commandExecutor.getIpmiInstance().getNodeCapabilities(this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
        }

    }

    /**
     * Code 0 and the four listed codes count as power limiting being available. Any other code
     * while the action is 0x11 retries with 0x02, leaving currentPhase at 7 so the retry's reply
     * returns here. A second rejection, now with 0x02, only skips CONTROL_POWER_LIMIT; every path
     * that does not retry reports success.
     */
    public void onRecvSetPowerLimit(byte completionCode) {
        if (completionCode == 0
                || completionCode == (byte) 0x80
                || completionCode == (byte) 0x84
                || completionCode == (byte) 0x85
                || completionCode == (byte) 0x89) {
            NodeCapabilities caps = pluginInstance.getCapabilities();
            caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            pluginInstance.setCapabilities(caps);
        } else if (commandExecutor.getCurPolicy().getExceptionAction() == (byte) 0x11) {
            //Fall back to exception action 0x02 and retry.
            commandExecutor.getCurPolicy().setExceptionAction((byte) 0x02);
            try {
                commandExecutor.setDcmiPowerLimit(commandExecutor.getCurPolicy(), this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
            return;
        }

        scheduleUserCallback(userCallback, true, null);

    }

    /**
     * Parses the selector 1 reply and needs at least seven bytes. It builds a fresh capability set
     * that replaces whatever was stored before, and bit 0 of index 5 must be set for POWER;
     * without it the connect fails.
     */
    public void onRecvSupportedCapabilities(IpmiPayloadResponse rspMsg) {
        try {
            rspMsg.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException pe) {
            onRecvException(pe);
            return;
        }
        byte[] data = rspMsg.getAddData();
        if (data.length < 7) {
            onRecvException(new PluginOperationFailedException("Invalid response message length"));
            return;
        }
        if (data[0] != Dcmi10IpmiPayloadRequest.DCMI_EXT_ID) {
            onRecvException(new PluginOperationFailedException("Fail to get the supported platform capabilities",
                    PluginOperationFailureReason.BAD_INTEGRITY_CODE));
            return;
        }
        // Joins indexes 1 and 2 as decimal numbers, so bytes 1 and 5 give "1.5".
        commandExecutor.setVersionInfo(data[1] + "." + data[2]);
        NodeCapabilities caps = new NodeCapabilities();
        caps.addCapability(NodeCapabilityType.FAN_EVENT);
        caps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
        caps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
        caps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
        caps.addCapability(NodeCapabilityType.TEST_EVENT);
        if ((data[5] & 0x01) != 0x0) {
            caps.addCapability(NodeCapabilityType.POWER);
            pluginInstance.setCapabilities(caps);
            // From here on a later failure is reported with isConnected true.
            isConnected = true;
            pluginInstance.setConnectionState(isConnected);
            try {
                currentPhase = 2;
                commandExecutor.getIpmiInstance().getFruProductName(this);
            } catch (Exception ex) {
                onRecvException(ex);
            }
        } else {
            onRecvException(new PluginOperationFailedException("Power Management Capability is not supported!"));
        }
    }

}
