/*
 * Adapts a node-management plugin interface to a DCMI/IPMI command executor and, when configured,
 * to an in-band command channel. setNodeProperties stores the BMC and in-band settings and reports
 * whether any of them changed. connect then configures the IPMI instance from those settings,
 * creates the in-band command when all four in-band settings are non-empty, and issues the DCMI
 * connect handler. Most operations throw on a null handler, check a capability in
 * supportedCapabilities and often the connected flag, and report refusals through the handler
 * rather than by throwing. Otherwise they hand off to a Dcmi handler or the IPMI instance, which
 * answers through the same handler. Public fields hold sampling-period and monitoring state for
 * code that is given this instance.
 */
package cynotro;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.OSMgmt;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.Loadfactors;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.PowerDrawRange;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.dcmilib.Dcmi10CommandExecutor;
import ni.dcmilib.DcmiConstants;
import ni.inband.InbandCommand;
import ni.inband.InbandCommandInstance;

public class CynoTroImpl implements NodeMgmt, NodeControl, NodeMonitoring, OSMgmt {
	
	/**
	 * Gate for verifyConnectionState. In this class it becomes true only through
	 * setConnectionState and is cleared by disconnect.
	 */
	private boolean connected = false;
	/**
	 * Starts with the five event capabilities from the constructor. getNodeCapabilities adds
	 * probed capabilities, and setCapabilities replaces the whole set. Most guards treat null as
	 * "not supported", but getNodeInstantaneousPowerData and setNodePowerControlPolicy read it
	 * without a null check.
	 */
	protected NodeCapabilities supportedCapabilities;
	
	/**
	 * Created once in the constructor and shared with every handler issued here. connect
	 * configures its IPMI instance, and setNodeProperties pushes the BMC address into it.
	 */
	public Dcmi10CommandExecutor commandExecutor;
    /**
     * Kept only locally. Setting or removing the thermal period changes this value and sends
     * nothing to the node.
     */
    private int thermalSamplingPeriod;
    /**
     * Key into the Dcmi10Config range tables for power draw and thermal sampling periods. An empty
     * or unknown name falls back to defaults.
     */
    private String productName  =  "";
    /**
     * Null until getNodePowerDrawRange first creates it. setPowerDrawRange copies into this
     * object, so that call must have run first.
     */
    private PowerDrawRange curPowerDrawRange;

	/**
	 * BMC address, user and password, all filled by setNodeProperties and read by connect when it
	 * sets authentication parameters.
	 */
	public String ip = "";
	public String userName = "";
	public String passWord = "";
	protected String bmcKey = "";
	/**
	 * Must be "AUTO" (any case) or one of "0", "1", "2", "3", "17" when connect runs, or connect
	 * throws. It starts empty, and setNodeProperties sets "AUTO" when the property is absent.
	 */
	protected String ipmiCipherSuite = "";
	/**
	 * IPMI timeout passed to setTimeout in connect. setNodeProperties restores 3 whenever the
	 * timeout property is absent.
	 */
	protected int timeout = 3;
	
	/**
	 * Power sampling state. removePowerSamplingPeriod resets these four fields to 0 but leaves
	 * dcmSamplingPeriod as it is.
	 */
	public int lastNodeSamplingPeriod = 0;
	public int nodeSamplingPeriod = 0;
	public int lastNodeRawSamplingPeriod = 0;
	public int nodeRawSamplingPeriod = 0;
	public int dcmSamplingPeriod = 0;
	public LinkedList<DcmiPowerMonitorData> powerDataList = new LinkedList<DcmiPowerMonitorData>();
	public TimerTask powerMonitorTask = null;
	
	public int thermalSensorNum = -1;
	
	public LinkedList<NodeCommEventHandler> callerList = new LinkedList<NodeCommEventHandler>();
	
	/**
	 * Cleared by both disconnect and removePowerSamplingPeriod. It is atomic so its state can be
	 * set from one thread and read from another.
	 */
	public AtomicBoolean isPowerMonitoring = new AtomicBoolean(false);
	public Boolean powerMonitorLock = new Boolean(true);

	/**
	 * Selects the path in getNodeThermalMeasurement: true reads through the IPMI instance, false
	 * issues the DCMI thermal reading handler.
	 */
	private boolean usingIpmiThermalReading = false;

	/**
	 * Raw DCMI byte of each supported sampling period, by the period in seconds. The sampling
	 * period handlers fill and read it.
	 */
	protected HashMap<Integer, Byte> samplingFrequencyMap = new HashMap<Integer, Byte>();

    /**
     * Sensor configuration list fetched once by getNodeCapabilities and reused afterwards. If the
     * fetch throws, it stays null and the next call tries again.
     */
    private SensorConfig[] SensorConfigs  =  null;
    
    /**
     * Null unless the last connect found all four in-band settings non-empty. Every in-band method
     * checks it for null and reports "no inband capability" when it is null.
     */
    protected InbandCommand inbandCommand = null;
    protected String inbandAddress = "";
    protected String inbandUser = "";
    protected String inbandPassword = "";
    protected String inbandOsType = "";
    /**
     * Port defaults to "22". It is the only in-band setting that connect does not require to be
     * non-empty.
     */
    protected String inbandSshPort = "22";
    
    /**
     * Despite the name, the handler runs at once on the caller's thread, and a null handler is
     * silently skipped. A result of (null, null) means success with no data.
     */
    protected void scheduleCallback(NodeCommEventHandler nceh, Object obj, Throwable e) {
        if(nceh != null){
            nceh.handleEvent(obj, e);
        }
    }
    
    /**
     * The five event capabilities are always supported. Other capabilities are added later by
     * getNodeCapabilities or by setCapabilities.
     */
    public CynoTroImpl() {
    	// The executor is built eagerly so that setNodeProperties and connect can configure it
    	// before any handler is issued.
    	commandExecutor = new Dcmi10CommandExecutor();
    	supportedCapabilities = new NodeCapabilities();
    	supportedCapabilities.addCapability(NodeCapabilityType.FAN_EVENT);
		supportedCapabilities.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
		supportedCapabilities.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
		supportedCapabilities.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
		supportedCapabilities.addCapability(NodeCapabilityType.TEST_EVENT);
		// The thermal sensor number comes from Dcmi10Config here and is restored to the same value
		// on every disconnect.
		thermalSensorNum = Dcmi10Config.thermalSensorNum;
    }
    
    /**
     * The only way the connected flag becomes true in this class. Until it is called, every method
     * gated by verifyConnectionState reports a PluginCommunicationException.
     */
    public void setConnectionState(boolean conState){
        if(connected != conState){
            connected = conState;
        }
    }
    
    public void setProductName(String name){
        productName  =  name;
    }
    
    public String getProductName(){
        return productName;
    }
    
    /**
     * Copies the two bounds into the existing object rather than replacing it, so anyone holding
     * the reference from getPowerDrawRange sees the new values.
     */
    public void setPowerDrawRange(PowerDrawRange powerRange) {
		curPowerDrawRange.maxPowerDraw = powerRange.maxPowerDraw;
		curPowerDrawRange.minPowerDraw = powerRange.minPowerDraw;
	}
    
    /**
     * Returns the live object, not a copy, and returns null before getNodePowerDrawRange has run.
     */
    public PowerDrawRange getPowerDrawRange(){
        return curPowerDrawRange;
    }
     
    /**
     * Returns a clone, so callers cannot change the plugin's own set. A null set yields an empty
     * NodeCapabilities instead of null.
     */
    public NodeCapabilities getCapabilities() {
    	if(supportedCapabilities != null){
    		return supportedCapabilities.clone();
    	}else{
    		return new NodeCapabilities();
    	}
	}
    
    /**
     * Stores the given reference as is, with no copy. A null argument makes most capability guards
     * report failure.
     */
    public void setCapabilities(NodeCapabilities capSet){
    	supportedCapabilities = capSet;
    }

    /**
     * On false it has already reported the failure to the handler, so callers simply skip their
     * work and must not call the handler again.
     */
    public boolean verifyConnectionState(NodeCommEventHandler nceh){
        boolean result  =  true;
        if(!connected){
           result  =  false; 
           scheduleCallback(nceh, null, new PluginCommunicationException("connection not established!"));
        }
        
        return result;
    }
    
    @Override
    public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {
        // Like most entry points, a null handler is the only case that throws. Every later failure
        // arrives through the handler.
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Ipmi init
        commandExecutor.getIpmiInstance().init(ip, "623");
        // Timeout is applied before authentication so that it already holds for the connect
        // handler issued at the end.
        commandExecutor.getIpmiInstance().setTimeout(timeout);
        
        // Worked example: "auto" takes the branch without a suite number, and "17" is parsed to
        // the int 17 and passed on. "" or "5" throws. Because the suite starts empty, calling
        // connect before setNodeProperties always throws here.
        if(ipmiCipherSuite.equalsIgnoreCase("AUTO")){
        	commandExecutor.getIpmiInstance().setAuthenticationParams(ip, userName, passWord, bmcKey);
        }else if(ipmiCipherSuite.equalsIgnoreCase("0") 
        		|| ipmiCipherSuite.equalsIgnoreCase("1") 
        		|| ipmiCipherSuite.equalsIgnoreCase("2") 
        		|| ipmiCipherSuite.equalsIgnoreCase("3") 
        		|| ipmiCipherSuite.equalsIgnoreCase("17")){
        	commandExecutor.getIpmiInstance().setAuthenticationParams(ip, userName, passWord, bmcKey, Integer.parseInt(ipmiCipherSuite));
        }else{
        	throw new PluginIllegalArgumentException("Invalid ipmi sipher suite :" + ipmiCipherSuite);
        }
        
        // All four in-band settings must be non-empty to open the in-band channel. Example: an
        // address, user and password with an empty OS type leaves inbandCommand null.
        if (inbandAddress.length() > 0 && inbandUser.length() > 0
        		&& inbandPassword.length() > 0 && inbandOsType.length() > 0) {
        	// An OS type string that matches none of the four values keeps UNKNOW, and an in-band
        	// instance is still created for it.
        	InbandOSType osType = InbandOSType.UNKNOW;
        	
        	if (inbandOsType.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
        		osType = InbandOSType.WINDOWS;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.LINUX.value())) {
        		osType = InbandOSType.LINUX;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.XEN.value())) {
        		osType = InbandOSType.XEN;
        	} else if (inbandOsType.equalsIgnoreCase(InbandOSType.ESX.value())) {
        		osType = InbandOSType.ESX;
        	}
        	
        	inbandCommand = InbandCommandInstance.createInstance(osType, inbandAddress, inbandUser, inbandPassword);
        	inbandCommand.setPort(this.inbandSshPort);
        	// The same handler is passed both to the in-band connect here and to the DCMI connect
        	// below.
        	inbandCommand.connect(nceh, false);
        } else {
        	// Drops any instance from an earlier connect, so in-band methods report no capability
        	// after a reconnect without in-band settings.
        	inbandCommand = null;
        }
        
		// Issued only after the IPMI instance is initialised and authenticated, since the handler
		// uses that executor.
		new DcmiConnectEventHandler(nceh, commandExecutor, this).issueCommand();
    }
    
    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Local monitoring state goes back to its starting values before any node call, so it is
        // reset even if the disconnects below fail.
        isPowerMonitoring.set(false);
        thermalSensorNum = Dcmi10Config.thermalSensorNum;
        // Marks the executor's current policy as inactive locally. No command is sent for this.
        commandExecutor.getCurPolicy().SetPolicyStatus(false);
        
        if (inbandCommand != null) {
        	inbandCommand.disconnect(nceh, false);
        }
        
        // Cleared before the IPMI disconnect, so requests made from now on fail in
        // verifyConnectionState.
        if (connected) {
        	connected = false;
        }
        
        // The IPMI disconnect reports to the same handler that the in-band disconnect above was
        // given.
        commandExecutor.getIpmiInstance().disconnect(nceh);
    }
    
    @Override
    public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Pattern shared by the gated methods: the handler receives either the connection error or
        // the result of the issued command.
        if(verifyConnectionState(nceh)){
            new DcmiGetSysInfoHandler(nceh, commandExecutor).issueCommand();
        }
    }
    
    @Override
    public void getNodeSysInfoBottomHalf(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException();
        }
        // Completes at once with no result and no error, and contacts nothing.
        nceh.handleEvent(null, null);
    }
    
    @Override
    public void setNodeEventsDestinationAddress(NodeCommEventHandler nceh, InetAddress address) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if(verifyConnectionState(nceh)){
            // The IPMI instance does the work and answers through the handler.
            commandExecutor.getIpmiInstance().setNodeEventsDestinationAddress(address, nceh);
        }
    }
    
    @Override
    public void clearNodeEventsDestinationAddress(NodeCommEventHandler nceh)
    		throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if(verifyConnectionState(nceh)){
        	// Only sent when connected. Otherwise the handler gets the connection error.
        	commandExecutor.getIpmiInstance().clearNodeEventsDestinationAddress(nceh);
        }
    }
    @Override
    public void sendTestPlatformEvent(NodeCommEventHandler nceh)
    		throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if(verifyConnectionState(nceh)){
            // Only sent when connected.
            commandExecutor.getIpmiInstance().sendTestPlatformEvent(nceh);
        }    	
    }
    
    @Override
    public void registerOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
    		throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if(verifyConnectionState(nceh)){
        	// The event types array is passed on unchecked. The IPMI instance decides how to
        	// handle null or unknown types.
        	commandExecutor.getIpmiInstance().registerOnEvents(eventTypes, nceh);
        }
        
    }
    
    @Override
    public void deregisterOnEvents(NodeCommEventHandler nceh, NodeCapabilityType[] eventTypes)
    		throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        if(verifyConnectionState(nceh)){
        	// Mirrors registerOnEvents, with the same connection gate.
        	commandExecutor.getIpmiInstance().deregisterOnEvents(eventTypes, nceh);
        }
    }
    
	@Override
	public PlatformEventData parsePlatformEvent(byte[] rawEvent)
			throws PluginIllegalArgumentException {
		// Unlike the callback methods, parsing is synchronous and returns the result directly.
		// There is no connection check, and only a null array is rejected here.
		if (rawEvent == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		return commandExecutor.getIpmiInstance().parsePlatformEvent(rawEvent);
	}

    /**
     * Returns true when any stored BMC or in-band setting differs from its previous value. Absent
     * optional properties reset their field to its default and count as a change only if the old
     * value differed.
     */
    @Override
	public boolean setNodeProperties(Properties nodeProperties) throws PluginIllegalArgumentException, PluginInitializationException {
       // A null or empty set returns false without touching any field, so the BMC address check
       // below is never reached.
       if(nodeProperties  ==  null  ||  nodeProperties.size() == 0){
           return false;
       }

       boolean ret = false;
       
       String newIp  =  "";
       // The BMC address is the one required property. Fields are processed in order, so this
       // throw happens before any other field changes.
       if(nodeProperties.containsKey(EntityProperty.BMC_ADDRESS.toString())){
           newIp  =  nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
           if(newIp  !=  null && !ip.equals(newIp)){
        	   ret = true;
           }
           ip  =  newIp;
           // The executor gets the address even when it is unchanged.
           commandExecutor.setIPAddress(ip);
       }else{
           throw new PluginIllegalArgumentException("BMC Address should not be empty.");
       }
       
       String newUserName = "";
       // Example: userName "admin" with BMC_USER absent gives ret true and userName "". With
       // userName already "", absence changes nothing and ret stays as it was.
       if (nodeProperties.containsKey(EntityProperty.BMC_USER.toString())) {
    	   newUserName = nodeProperties.getProperty(EntityProperty.BMC_USER.toString());
           if(newUserName  !=  null && !userName.equals(newUserName)){
        	   userName  =  newUserName;
       		   ret = true;
           }
       } else {
    	   if (!userName.isEmpty()) {
    		   ret = true;
    	   }
           userName  =  newUserName;
       }

       String newPassWord = "";
       // Same rule as the user name: a missing password clears the stored one, and that counts as
       // a change only if it was non-empty.
       if(nodeProperties.containsKey(EntityProperty.BMC_PASSWORD.toString())){
           newPassWord  =  nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString());
           if(newPassWord  !=  null && !passWord.equals(newPassWord)){
        	   passWord  =  newPassWord;
       		   ret = true;
           }
       }
       else{
    	   if (!passWord.isEmpty()) {
    		   ret = true;
    	   }
           passWord  =  newPassWord;
       }
       
       String newBmcKey = "";
       // Same rule for the BMC key: absent means "", and the change is reported only when a key
       // was stored.
       if(nodeProperties.containsKey(EntityProperty.BMC_KEY.toString())){
           newBmcKey  =  nodeProperties.getProperty(EntityProperty.BMC_KEY.toString());
           if(newBmcKey  !=  null && !bmcKey.equals(newBmcKey)){
        	   bmcKey  =  newBmcKey;
       		   ret = true;
           }
       }
       else{
    	   if (!bmcKey.isEmpty()) {
    		   ret = true;
    	   }
    	   bmcKey  =  newBmcKey;
       }
       
       String newIpmiCipherSuite = "";
       // A present suite is stored without validation, so a bad value such as "5" is only rejected
       // later by connect.
       if(nodeProperties.containsKey(EntityProperty.IPMI_CIPHER_SUITE.toString())){
    	   newIpmiCipherSuite  =  nodeProperties.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString());
           if(newIpmiCipherSuite  !=  null && !ipmiCipherSuite.equals(newIpmiCipherSuite)){
        	   ipmiCipherSuite  =  newIpmiCipherSuite;
       		   ret = true;
           }
       }
       else{
    	   // Absence means "AUTO". Example: a stored "17" with the property absent gives ret true
    	   // and the suite becomes "AUTO".
    	   if (ipmiCipherSuite == null || !ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
    		   ret = true;
    	   }
    	   ipmiCipherSuite  =  "AUTO";
       }
       
       if(nodeProperties.containsKey(EntityProperty.REQUESTED_TIMEOUT.toString())){
    	   // Parsed with Integer.parseInt, so a non-numeric value throws NumberFormatException out
    	   // of this method. The fields set above keep their new values.
    	   int newTimeout  =  Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString()));
           if(timeout != newTimeout){
        	   timeout  =  newTimeout;
       		   ret = true;
           }
       }else{
    	   // Absent timeout falls back to 3, counting as a change only when another value was
    	   // stored.
    	   if (timeout != 3) {
    		   ret = true;
    	   }
    	   timeout  =  3;
       }
       
       // inband properties
       String strAddress = nodeProperties.getProperty(EntityProperty.INBAND_ADDRESS.toString());
       // getProperty returns null when the key is absent, which clears the stored address.
       // Address, user and password are compared case-sensitively.
       if (strAddress != null) {
    	   if (!strAddress.equals(inbandAddress)) {
    		   inbandAddress = strAddress;
    		   ret = true;
    	   }
       } else if (inbandAddress.length() > 0) {
    	   inbandAddress = "";
    	   ret = true;
       }
       
       String strName = nodeProperties.getProperty(EntityProperty.INBAND_USERNAME.toString());
       // Same absent-clears rule as the in-band address.
       if (strName != null) {
    	   if (!strName.equals(inbandUser)) {
    		   inbandUser = strName;
    		   ret = true;
    	   }
       } else if (inbandUser.length() > 0) {
    	   inbandUser = "";
    	   ret = true;
       }

       String strPassword = nodeProperties.getProperty(EntityProperty.INBAND_PASSWORD.toString());
       // Same absent-clears rule. An empty string present in the properties is stored as is, and
       // that keeps connect from opening in-band.
       if (strPassword != null) {
    	   if (!strPassword.equals(inbandPassword)) {
        	   inbandPassword = strPassword;
        	   ret = true;
    	   }
       } else if (inbandPassword.length() > 0) {
    	   inbandPassword = "";
    	   ret = true;
       }
       
       String strOSType = nodeProperties.getProperty(EntityProperty.INBAND_OS_TYPE.toString());
       if (strOSType != null) {
    	   // Compared ignoring case. Example: stored "LINUX" and new "linux" is no change, and the
    	   // stored spelling stays "LINUX".
    	   if (!strOSType.equalsIgnoreCase(inbandOsType)) {
        	   inbandOsType = strOSType;
        	   ret = true;
    	   }
       } else if (inbandOsType.length() > 0) {
    	   inbandOsType = "";
    	   ret = true;
       }
       
       String strSshPort = nodeProperties.getProperty(EntityProperty.INBAND_SSH_PORT.toString());
       if (strSshPort != null) {
    	   // Also compared ignoring case. An absent port resets to "22", counted as a change only
    	   // if it was something else.
    	   if (!strSshPort.equalsIgnoreCase(inbandSshPort)) {
        	   inbandSshPort = strSshPort;
        	   ret = true;
    	   }
       } else if (!inbandSshPort.equalsIgnoreCase("22")) {
    	   inbandSshPort = "22";
    	   ret = true;
       }
		       
       // ret only reports differences. All fields have already been updated whatever it is.
       return ret;
    }
    
    @Override
    public void getNodePowerDrawRange(NodeCommEventHandler nceh, StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Only the whole-platform domain is served. Any other domain, including null, is reported
        // as unsupported.
        if(domainId != StatisticsDomainId.ENTIRE_PLATFORM){
            unSupportFunction(nceh);
            return;
        }
        
        // Created once and seeded from the per-product table. With no table entry it keeps
        // PowerDrawRange's own defaults. This runs before the connection check, so even a failing
        // call leaves the object in place.
        if(curPowerDrawRange == null){
              curPowerDrawRange = new PowerDrawRange();
              
              if(Dcmi10Config.powerLimitRangeTable.containsKey(productName)){
                  curPowerDrawRange.minPowerDraw  =  Dcmi10Config.powerLimitRangeTable.get(productName).minPowerDraw;
                  curPowerDrawRange.maxPowerDraw  =  Dcmi10Config.powerLimitRangeTable.get(productName).maxPowerDraw;
            }
        }

        if(verifyConnectionState(nceh)){
            // The handler gets this instance along with the product name, so it can reach the
            // range created above.
            new DcmiGetNodePowerDrawRangeEventHandler(nceh, commandExecutor, productName, this).issueCommand();
        }
    }
    
    @Override
    public void setNodePowerDrawRange(NodeCommEventHandler nceh, PowerDrawRange pdr) throws PluginIllegalArgumentException {
        // Either argument null throws. Otherwise the call reports success with no result, and
        // neither the node nor curPowerDrawRange changes.
        if(nceh  ==  null  ||  pdr ==  null ){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // do not support
        scheduleCallback(nceh, null, null);
    }
    
    @Override
    public void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }

        // No power capability check here, only the connection gate.
        if(verifyConnectionState(nceh)){
            
            new DcmiGetPowerReadingEventHandler(nceh, commandExecutor, this).issueCommand();
        	
        }
    }
    

    @Override
    public void getNodeThermalMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(verifyConnectionState(nceh)){
        	
        	// Branch chosen by the flag set through setUsingIpmiThermalReading.
        	if (usingIpmiThermalReading) {
        		commandExecutor.ipmi.getMeasurement(NodeCapabilityType.THERMAL, nceh);
        	} else {
        		new DcmiGetThermalReadingEventHandler(nceh, commandExecutor, this).issueCommand();
        	}
        }
    }

    @Override
    public void getNodeInstantaneousPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh == null){
            throw new PluginIllegalArgumentException("event handler is null"); 
        }
        
        // Only the capability is checked here, not the connection, and supportedCapabilities is
        // read without a null check.
        if(!supportedCapabilities.isCapabilitySupported(NodeCapabilityType.INSTANT_POWER)){
            scheduleCallback(nceh, null, new PluginUnsupportedOperationException("Instant power monitoring is not supported!"));
            return;
        }
        
        new DcmiGetInstantPowerHandler(nceh, commandExecutor, this).issueCommand();
        
    }
    
    @Override
    public void getAvailablePowerSamplingPeriods(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Capability-gated only; the connection is not checked before the handler is issued.
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.POWER)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no power monitoring capability"));
            return;    
        }
        
        new DcmiGetSamplingPeriodsEventHandler(nceh, commandExecutor, this).issueCommand();
        
    }
    
    @Override
    public void getAvailableThermalSamplingPeriods(NodeCommEventHandler nceh ) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
                
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no thermal monitoring capability"));
            return; 
        }
        
        // Answered locally without any node command: a single range, either the product's table
        // entry or the default constants. With a table entry, the array holds the table's own
        // SamplingPeriod object.
        SamplingPeriod[] spPeriods = new SamplingPeriod[1];
        if(Dcmi10Config.samplingPeriodRangeTable.containsKey(productName)){
            spPeriods[0] = Dcmi10Config.samplingPeriodRangeTable.get(productName);
        }else{ 
        	spPeriods[0] = new SamplingPeriod();  
        	spPeriods[0].minVal = DcmiConstants.DEFAULT_SAMPLING_PERIOD_RANGE.minVal;
        	spPeriods[0].maxVal = DcmiConstants.DEFAULT_SAMPLING_PERIOD_RANGE.maxVal;
        }
        
        scheduleCallback(nceh, spPeriods, null);
        
    }
    
    @Override
    public void setPowerSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Only zero is rejected here. Negative or unsupported values go on to the handler, which
        // decides.
        if(samplingPeriod == 0){
            throw new PluginIllegalArgumentException("sampling period is zero");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.POWER)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no power monitoring capability"));
            return; 
        }
        
        new DcmiSetPowerSamplingPeriodEventHandler(nceh, commandExecutor, this, samplingPeriod).issueCommand();
        
    }
    
    @Override
    public void setThermalSamplingPeriod(NodeCommEventHandler nceh, int samplingPeriod) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no thermal monitoring capability"));
            return;
        }
        
        // Stored locally only, with no range check against getAvailableThermalSamplingPeriods, and
        // success is reported at once.
        setThermalSamplingPeriod(samplingPeriod);
       
        scheduleCallback(nceh, null, null);  
    }
    
    
    @Override
    public void getNodeSelState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // No connection or capability check; the IPMI instance answers through the handler.
        commandExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SEL_STATUS, nceh);
		
    }
    


    @Override
    public void getNodePowerOnOffState(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Same unguarded forwarding as the SEL state request.
        commandExecutor.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS, nceh);
    }
    
    @Override
    public void removePowerSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.POWER)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no power monitoring capability"));
            return; 
        }
        
        // Purely local reset with no node command. dcmSamplingPeriod keeps its value.
        isPowerMonitoring.set(false);
        lastNodeSamplingPeriod  =  0;
        nodeSamplingPeriod  =  0;
        lastNodeRawSamplingPeriod  =  0;
        nodeRawSamplingPeriod  =  0;
        
        scheduleCallback(nceh, null, null);
    }

    @Override
    public void removeThermalSamplingPeriod(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.THERMAL)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no thermal monitoring capability"));
            return;
        }
        
        // Zero is the value that stands for "no thermal period" here, and nothing is sent to the
        // node.
        setThermalSamplingPeriod(0);

        scheduleCallback(nceh, null, null);
    }
    
	public void setThermalSamplingPeriod(int thermalSamplingPeriod) {
		this.thermalSamplingPeriod  =  thermalSamplingPeriod;
	}

	public int getThermalSamplingPeriod() {
		return thermalSamplingPeriod;
	}

    @Override
    public void clearAllNodePowerControlPolicies(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Clearing all policies and removing the policy issue the same disable handler, so the two
        // behave the same.
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("Power control is not supported"));
            return; 
        }

        if(verifyConnectionState(nceh)){
            new DcmiDisableControlPolicyEventHandler(nceh, commandExecutor).issueCommand();
        }
        
    }
    
    @Override
    public void getNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("Power control is not supported"));
            return; 
        }
        
        if(verifyConnectionState(nceh)){
            // Reads the policy from the node through the handler once capability and connection
            // checks pass.
            new DcmiGetControlPolicyEventHandler(nceh, commandExecutor).issueCommand();
        }
        
    }
    
    @Override
    public void removeNodePowerControlPolicy(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("Power control is not supported"));
            return; 
        }
        
        if(verifyConnectionState(nceh)){
            new DcmiDisableControlPolicyEventHandler(nceh, commandExecutor).issueCommand();
        }
    }
    
    @Override
    public void setNodePowerControlPolicy(NodeCommEventHandler nceh, ControlPolicy cp) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        
        // Unlike the other power-control guards, this one attaches CAPABILITY_NOT_SUPPORTED as the
        // failure reason and does not check supportedCapabilities for null.
        if(!supportedCapabilities.isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("Power control is not supported", PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED));
            return;    
        }
        
        if(verifyConnectionState(nceh)){
            // Only cp's limit is used, sent as the POWER_LIMIT parameter. A null cp fails here
            // with a NullPointerException.
            new DcmiSetControlPolicyEventHandler(nceh, commandExecutor, DcmiPolicyParamType.POWER_LIMIT, cp.getLimit()).issueCommand();
        }
        
    }
    

    @Override
    public byte[] getNodeSNMPEngineID() {
        // No SNMP engine ID is provided, so callers always get null.
        return null;
    }
    
    /**
     * Passed to getSensorConfigList together with model, manufacturer and product IDs to choose
     * the sensor configuration.
     */
    protected String getPluginName(){
        return "com.intel.dcm.plugin.CynoTro";
    }

    @Override
	public void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
    	if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
    	
    	if(supportedCapabilities != null){
    		
    		try{
				// The list is fetched on the first call only. The probes below still run on every
				// call.
				if(SensorConfigs == null){
					SensorConfigs = commandExecutor.getIpmiInstance().getSensorConfigList(getPluginName(),
							commandExecutor.getModel(), commandExecutor.getIpmiInstance().getManufacturerId(), commandExecutor.getIpmiInstance().getProductId());
				}

				if(commandExecutor.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, SensorConfigs))
				{
					// Capabilities added here stay in supportedCapabilities for later calls and
					// later getCapabilities results. A probe that returns false adds nothing and
					// removes nothing.
					supportedCapabilities.addCapability(NodeCapabilityType.MONITORING_SENSOR);
				}
				
				// Each init call both prepares the monitor and tells whether the node supports it.
				// Only a true result adds the capability.
				if (commandExecutor.getIpmiInstance().initTempHealthMonitor()) {
					supportedCapabilities.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
				}
				
				if (commandExecutor.getIpmiInstance().initFanFailureMonitor()) {
					supportedCapabilities.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
				}
				
				if (commandExecutor.getIpmiInstance().initComponentHealthMonitor(commandExecutor.getModel())) {
					supportedCapabilities.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
				}
				
				// Inband capabilities are merged into a clone, so they are never stored in
				// supportedCapabilities. When this condition holds but connect has not set
				// inbandCommand, the call fails, and the failure is reported below.
				if (inbandAddress.length() > 0 && inbandUser.length() > 0
						&& inbandPassword.length() > 0 && inbandOsType.length() > 0) {
					// The handler receives a clone in both branches, so it cannot change the
					// stored set.
					NodeCapabilities capabs = supportedCapabilities.clone();
					capabs.addCapabilities(inbandCommand.getNodeCapabilities());
					nceh.handleEvent(capabs, null);
				} else {

					nceh.handleEvent(supportedCapabilities.clone(), null);
				}				
	    	}catch(Exception e){
	    		PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
	    		nceh.handleEvent(null, e);
	    	}
    	}else{
    		// Reached only after setCapabilities(null).
    		nceh.handleEvent(null, new PluginOperationFailedException("Capability set is not initialized correctly"));
    	}
    }
    
	@Override
	public void recycleNodeEventResource(NodeCommEventHandler nceh, String pefResource)
			throws PluginIllegalArgumentException {
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		// Forwarded without a connection check; the resource string is passed unchanged.
		commandExecutor.getIpmiInstance().recycleNodeEventResource(pefResource, nceh);
	}

	@Override
	public void getNodePowerMeasurementInCorrectionTime(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // This operation always fails with PluginOperationFailedException, never with an
        // unsupported-operation error.
        scheduleCallback(nceh, null, new PluginOperationFailedException("this platform have no the capability of getting power measurement in correction time"));
	}

	@Override
	public void setNodePowerOnOffState(NodeCommEventHandler nceh,
			SystemOnStatusData systemStatus, boolean isGraceful)
			throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Forwarded without a connection or capability check; isGraceful is passed through
        // unchanged.
        commandExecutor.getIpmiInstance().setNodePowerOnOffStatus(systemStatus, isGraceful, nceh);
	}

	@Override
	public void verifyEventRoute(NodeCommEventHandler nceh, InetAddress localAddress)
			throws PluginIllegalArgumentException {
        // The handler is not null-checked here and goes straight to the IPMI instance.
        commandExecutor.getIpmiInstance().verifyEventRoute(localAddress, nceh);
	}

	@Override
	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info)
			throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Always reported as unsupported.
        scheduleCallback(nceh, null, new PluginUnsupportedOperationException());	
	}

	/**
	 * Shared refusal for unsupported domains and operations. A null handler throws, and anything
	 * else gets PluginUnsupportedOperationException through the handler.
	 */
	private void unSupportFunction(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException();
		}
		nceh.handleEvent(null, new PluginUnsupportedOperationException());
	}

	@Override
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		// Example: ENTIRE_PLATFORM runs the normal power measurement with its connection gate.
		// INBAND, or any other domain, is reported as unsupported.
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			getNodePowerMeasurement(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}
	
	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {

		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			getAvailablePowerSamplingPeriods(nceh);
		} else if (domainId == StatisticsDomainId.INBAND) {
			SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
			samplingPeriods[0] = new SamplingPeriod();
			samplingPeriods[0].minVal = 1;
			samplingPeriods[0].maxVal = 3600;
			nceh.handleEvent(samplingPeriods, null);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh,
			int samplingPeriod, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			setPowerSamplingPeriod(nceh, samplingPeriod);
		} else if (domainId == StatisticsDomainId.INBAND) {
			// For the in-band domain it reports Boolean true without storing the period or
			// contacting the node.
			nceh.handleEvent(true, null);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void removePowerSamplingPeriodEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			// Only the whole-platform domain is removed; other domains go to unSupportFunction.
			removePowerSamplingPeriod(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}

	@Override
	public void setNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			ControlPolicy cp, StatisticsDomainId domainId)
			throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			// Delegates with cp unchanged, so the whole-platform capability and connection checks
			// apply.
			setNodePowerControlPolicy(nceh, cp);
		} else {
			unSupportFunction(nceh);
		}
	}


	@Override
	public void removeNodePowerControlPolicyEx(NodeCommEventHandler nceh,
			StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		if (domainId == StatisticsDomainId.ENTIRE_PLATFORM) {
			// Same domain split as the other Ex methods.
			removeNodePowerControlPolicy(nceh);
		} else {
			unSupportFunction(nceh);
		}
	}
	
	@Override
	public void getStaticCUPSData(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		// This and the stubs that follow always report unsupported through unSupportFunction,
		// which throws for a null handler.
		unSupportFunction(nceh);
	}

	@Override
	public void disableCore(int disableCoreNumber, NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeOutletThermalMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void getLoadfactors(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void setLoadfactors(NodeCommEventHandler nceh, Loadfactors loadfactors)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void setNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}

	@Override
	public void removeNodePowerEfficientPolicy(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		unSupportFunction(nceh);		
	}
	
	public boolean isUsingIpmiThermalReading() {
		return usingIpmiThermalReading;
	}

	/**
	 * Takes effect on the next getNodeThermalMeasurement call.
	 */
	public void setUsingIpmiThermalReading(boolean usingIpmiThermalReading) {
		this.usingIpmiThermalReading = usingIpmiThermalReading;
	}
	
	public void getNodeSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException{
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		
        // MONITORING_SENSOR is not in the constructor's set, so this fails until
        // getNodeCapabilities or setCapabilities adds it.
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_SENSOR)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no sensor monitoring capability"));
            return; 
        }
        
        new DcmiGetSensorDataReadingEventHandler(nceh, commandExecutor, this).issueCommand();

	}
	
	@Override
	public void getEstimationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		// No null check on the handler here. Without an in-band instance the failure goes straight
		// to it.
		if (inbandCommand != null) {
			inbandCommand.getEstimationData(nceh);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inband capability"));
		}
	}

	@Override
	public void getUtilizationData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (inbandCommand != null) {
			inbandCommand.getUtilizationData(nceh);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inband capability"));
		}
	}

	@Override
	public void getDiskIOData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (inbandCommand != null) {
			inbandCommand.getDiskIOData(nceh);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inband capability"));
		}
	}
	
	@Override
	public void getPerformanceData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
        // Same in-band fallback as the other in-band data requests, but with a null check on the
        // handler first.
        if (inbandCommand != null) {
        	inbandCommand.getPerformanceData(nceh);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inband capability"));
		}
	}

	@Override
	public void getPSUPowerData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		unSupportFunction(nceh);
	}

	@Override
	public void executeNodePowerControl(NodeCommEventHandler nceh,
			PowerControlOption option) throws PluginIllegalArgumentException {
		if (nceh  ==  null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		// Forwarded without a connection check; the option is passed unchanged.
		commandExecutor.getIpmiInstance().executeNodePowerControl(option, nceh);
		
	}

	@Override
	public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh  ==  null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		// Reads the sensor data records through the IPMI instance with no capability or connection
		// gate.
		commandExecutor.getIpmiInstance().getSDRData(nceh);		
	}

	@Override
	public void getNodeTempHealthSensorMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		
        // This capability comes only from initTempHealthMonitor returning true in
        // getNodeCapabilities, or from setCapabilities.
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no sensor monitoring capability"));
            return; 
        }
        
        new DcmiGetTempHealthSensorDataReadingEventHandler(nceh, commandExecutor, this).issueCommand();
	}
	
	public void getFanFailureMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		
        // This capability comes only from initFanFailureMonitor returning true in
        // getNodeCapabilities, or from setCapabilities.
        if(supportedCapabilities == null ||  !supportedCapabilities.isCapabilitySupported(NodeCapabilityType.FAN_SPEED_MONITORING)){
            scheduleCallback(nceh, null, new PluginOperationFailedException("This platform has no fan failure monitoring capability"));
            return; 
        }
        
        new DcmiGetFanFailureEventHandler(nceh, commandExecutor, this).issueCommand();
	}

	public void getHealthData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		
		// Uses the executor's ipmi field directly, with no capability or connection gate.
		commandExecutor.ipmi.getGenericHealthData(nceh);
	}

	@Override
	public void getSmartData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if(nceh  ==  null){
            throw new PluginIllegalArgumentException("event handler is null");
        }
		
		// Forwarded to the in-band instance when connect created one; otherwise the handler
		// receives the failure.
		if (inbandCommand != null) {
			inbandCommand.getSmartData(nceh);
		} else {
			nceh.handleEvent(null, new PluginOperationFailedException("This platform has no inband capability"));
		}
	}

}
