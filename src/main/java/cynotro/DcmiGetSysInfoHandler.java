/*
 * Fills a NodeSysInfo for a DCMI node by sending one request at a time and advancing a phase field
 * as each reply arrives in handleEvent. issueCommand sets defaults and the IPMI firmware version,
 * then starts the chain with the MAC address. Each phase stores its value, sets the next phase and
 * sends the next request, so phase must match the request in flight. The caller gets the collected
 * info when the chain ends, or an error if an earlier phase fails; an exception at the last phase
 * still returns the collected info.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.Dcmi10EventHandler;
import ni.ipmilib.utils.IpmiPayloadResponse;

// This class is used to retrieve the basic system information of DCMI
// nodes. It runs through a chain of phases: the MAC address, the model
// name, the product serial number, the asset tag, the system GUID and
// finally the iRMC firmware version.
public class DcmiGetSysInfoHandler extends Dcmi10EventHandler {
    /**
     * Tells handleEvent which reply to expect next; set before each request is sent.
     */
    GetNodeSysInfoPhase phase;
    /**
     * Built up across the phases and handed to the caller at the end.
     */
    NodeSysInfo nodeSysInfo;

    public DcmiGetSysInfoHandler(NodeCommEventHandler userCallback,
            Dcmi10CommandExecutor commandExecutor) {
        super(userCallback, commandExecutor);
    }

    @Override
    public int handleEvent(Object arg, Throwable e) {
        if (e != null) {
            // Errors before GET_IRMC_VERSION end the chain with the error; at that last phase, the
            // info gathered so far is returned instead.
            if (this.phase != GetNodeSysInfoPhase.GET_IRMC_VERSION) {
                PluginLogger.error("Fail to get sysinfo at phase "
                        + this.phase.toString() + " with exception: "
                        + e.getMessage());
                scheduleUserCallback(this.userCallback, null, e);
            } else {
                scheduleUserCallback(this.userCallback, this.nodeSysInfo, null);
            }
            return 0;
        }

        if (arg == null) {
            scheduleUserCallback(this.userCallback, null,
                    new PluginOperationFailedException("invalid response data"));
            return 0;
        }
        
        switch (this.phase) {
        case GET_MAC_ADDRESS: {   
                    // set MAC address
                    try {
                        // A non-String reply makes the cast throw, and that exception is reported
                        // to the caller as the failure.
                        this.nodeSysInfo.nodeMacAddress = ((String) arg);
                        // Set default Node Platform based on MAC Address
                        this.nodeSysInfo.nodePlatformId = this.nodeSysInfo.nodeMacAddress
                            .toUpperCase(); 
                    }
                    catch (Exception ex) {
                        PluginLogger.error("Convert Mac Address failed with exception: " + 
                            ex.getMessage());
                        scheduleUserCallback(this.userCallback, 
                            null, ex);
                        return 0;
                    }
                    
                    // move to the next phase
                    this.phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
                    
                    // IPMI (ipmi_taget) command      
                    this.commandExecutor.getIpmiInstance().getDeviceModel(this); 
                    break;
                }
                case GET_DEVICE_MODEL: {
                    String model = (String) arg;
                    if (model != null && model.length() > 0) {                        
                        // The model is appended to the "DCMI" default set in issueCommand, giving
                        // for example "DCMI X"; an empty model keeps the default and is not passed
                        // to the executor.
                        this.nodeSysInfo.deviceModel = new StringBuilder().append(
                            this.nodeSysInfo.deviceModel).append(" ").append(
                            model).toString();
                        this.commandExecutor.setModel(model);
                    }
                    this.phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
                    // IPMI (ipmi_taget) command      
                    this.commandExecutor.getIpmiInstance().getProductSerialNumber(this);
                    break;
                }
                case GET_PRODUCT_SERIAL:
                    // The product serial number is stored as the asset tag.
                    this.nodeSysInfo.assetTag = (String) arg;
                    this.phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
                    // IPMI (ipmi_taget) command      
                    this.commandExecutor.getIpmiInstance().getFruProductAssetTag(this);
                    break;
                case GET_USER_DEFINED_TAG: {
                    this.nodeSysInfo.userDefinedTag = (String)arg;
                    this.phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
                    
                    this.commandExecutor.getIpmiInstance().getSystemGuid(this);
                    break;
                }
                case GET_SYSTEM_GUID: {
                    String systemGuid = (String) arg;
                    // A null or empty GUID leaves the field unchanged.
                    if (systemGuid != null && systemGuid.length() > 0) {        
                        this.nodeSysInfo.systemGuid = systemGuid;
                    }
                    this.phase = GetNodeSysInfoPhase.GET_IRMC_VERSION;

                    try
                    {
                        // complete getting system information.
                        this.commandExecutor.getIRMCInfo(this);
                    } catch (Exception ex)
                    {
                        // If the request cannot be sent, the chain ends here with the info
                        // gathered so far rather than with an error.
                        PluginLogger.error("try to send iRMC OEM command failed with exception: " + ex.getMessage());
                        scheduleUserCallback(this.userCallback, this.nodeSysInfo, null);
                        return 0;
                    }

                    break;

                }
                case GET_IRMC_VERSION:
                {
                    IpmiPayloadResponse response = (IpmiPayloadResponse) arg;
                    byte[] data = response.getAddData();
                    // A failed or short iRMC reply is not fatal either.
                    if (response.getCompletionCode() != 0 || data == null || data.length < 6) {
                        // Needs a zero completion code and at least 6 bytes, because bytes 4 and 5
                        // hold the version.
                        scheduleUserCallback(this.userCallback, this.nodeSysInfo, null);
                        break;
                    }
                    this.nodeSysInfo.mngFirmwareType = "iRMC";
                    // Byte 4 is printed as a signed number and byte 5 is read as two decimal
                    // digits, one per nibble; so bytes 3 and 0x25 give "3.25".
                    this.nodeSysInfo.nodeFirmwareVer = data[4] + "." + (byte)((((data[5] & 0xF0) >> 4) * 10) + (data[5] & 0x0F));
                    scheduleUserCallback(this.userCallback, this.nodeSysInfo,
                            null);
                    break;
                }
                default:
                    // Reached only when phase holds a value with no case above.
                    scheduleUserCallback(this.userCallback, null, 
                            new PluginOperationFailedException("invalid get node sys info phase"));
        }

        return 0;

    }

    public void issueCommand() throws PluginIllegalArgumentException {
        // A fresh NodeSysInfo on each call, so values from an earlier run do not carry over.
        this.nodeSysInfo = new NodeSysInfo();
        this.nodeSysInfo.nodeDesc = "DCMI";
        this.nodeSysInfo.deviceModel = "DCMI";
        this.nodeSysInfo.deviceType = "Server";

        // Using IPMI command to retrieve the firmware version.
        byte[] firmwareVersion = commandExecutor.getIpmiInstance().getFirmwareVersion();        
        // The major number is printed as is and the minor is zero-padded to two digits; for
        // example, 2 and 5 give "2.05".
        this.nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." +
            String.format("%02d", firmwareVersion[1]);        
    
        // Retrieve MAC address
        this.phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
        // phase was set just before this request, so the reply is handled in the MAC address case.
        this.commandExecutor.getIpmiInstance().getMacAddress(this);
    }
}
