// Stand-in for the IPMI library's session with one BMC. It talks to no network: it answers each
// request from the SimulatedBmc at its address, on the calling thread. Requests need an open
// session (connect); without one the handler gets a PluginCommunicationException.
package ni.ipmilib;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.PowerControlOption;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.SystemOnStatusData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ni.ipmilib.utils.IpmiSdr;
import ni.ipmilib.utils.IpmiSdrHeader;

public class IpmiTarget {
    /** Completion codes and command numbers this stand-in reports. */
    private static final byte CC_NOT_PRESENT = (byte) 0xCB;
    private static final byte CMD_PLATFORM_EVENT = 0x02;
    private static final byte CMD_GET_SDR = 0x23;
    private static final byte CMD_GET_SENSOR_READING = 0x2D;

    /** Sensor types of the platform events this BMC sends, and the event each one is. */
    private static final Map<Integer, NodeCapabilityType> EVENT_SENSOR_TYPES = Map.of(
            0x04, NodeCapabilityType.FAN_EVENT,
            0x07, NodeCapabilityType.PROCESSOR_THERMAL_TRIP,
            0x08, NodeCapabilityType.POWER_SUPPLY_EVENT,
            0x09, NodeCapabilityType.POWER_UNIT_EVENT,
            0x12, NodeCapabilityType.TEST_EVENT);
    private static final int TEST_EVENT_SENSOR_TYPE = 0x12;

    private String address;
    private String port;
    private int timeout;
    private String user;
    private String password;
    private String key;
    private int cipherSuite = -1;
    private volatile SimulatedBmc session;

    public void init(String address, String port) {
        this.address = address;
        this.port = port;
        this.session = null;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthenticationParams(String address, String user, String password, String key) {
        setAuthenticationParams(address, user, password, key, -1);
    }

    public void setAuthenticationParams(String address, String user, String password, String key, int cipherSuite) {
        this.address = address;
        this.user = user;
        this.password = password;
        this.key = key;
        this.cipherSuite = cipherSuite;
    }

    /** Answers true with a session, false for wrong credentials, an error when nothing answers. */
    public void connect(NodeCommEventHandler handler) {
        // No packet is sent: the port, timeout, key and cipher suite appear only in the error and
        // trace text and never change the outcome, whereas a real IPMI session uses them to reach
        // the BMC and negotiate its authentication.
        SimulatedBmc bmc = SimulatedBmc.at(address);
        if (bmc == null) {
            handler.handleEvent(null, new PluginCommunicationException(
                    "no answer from " + address + ":" + port + " within " + timeout + " s"));
            return;
        }
        boolean accepted = bmc.user.equals(user) && bmc.password.equals(password);
        PluginLogger.trace("IPMI session to " + address + " (cipher suite " + (cipherSuite < 0 ? "auto" : cipherSuite)
                + (key == null || key.isEmpty() ? "" : ", with key") + "): " + (accepted ? "open" : "refused"));
        session = accepted ? bmc : null;
        handler.handleEvent(accepted, null);
    }

    public void disconnect(NodeCommEventHandler handler) {
        session = null;
        handler.handleEvent(true, null);
    }

    /** The BMC of the open session; without one the handler gets the communication error and null is returned. */
    public SimulatedBmc session(NodeCommEventHandler handler) {
        SimulatedBmc bmc = session;
        if (bmc == null) {
            handler.handleEvent(null, new PluginCommunicationException("no IPMI session with " + address));
        }
        return bmc;
    }

    private static PluginOperationFailedException failure(String message, byte completionCode, byte command) {
        return new PluginOperationFailedException(message, PluginOperationFailureReason.ERROR_COMPLETION_CODE,
                completionCode, command);
    }

    /** Answers what a request reads or does on the BMC of the open session. */
    private void answer(NodeCommEventHandler handler, Function<SimulatedBmc, Object> request) {
        SimulatedBmc bmc = session(handler);
        if (bmc != null) {
            handler.handleEvent(request.apply(bmc), null);
        }
    }

    public byte[] getFirmwareVersion() {
        SimulatedBmc bmc = session;
        return bmc == null ? new byte[2] : bmc.firmwareVersion.clone();
    }

    public int getManufacturerId() {
        SimulatedBmc bmc = session;
        return bmc == null ? 0 : bmc.manufacturerId;
    }

    public int getProductId() {
        SimulatedBmc bmc = session;
        return bmc == null ? 0 : bmc.productId;
    }

    public void getMacAddress(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.macAddress);
    }

    public void getDeviceModel(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.deviceModel);
    }

    public void getProductSerialNumber(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.productSerial);
    }

    public void getFruProductAssetTag(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.assetTag);
    }

    public void getFruProductName(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.productName);
    }

    public void getSystemGuid(NodeCommEventHandler handler) {
        answer(handler, bmc -> bmc.systemGuid);
    }

    /** THERMAL when the BMC has a temperature sensor. */
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc != null) {
            NodeCapabilities capabilities = new NodeCapabilities();
            if (!bmc.sensorsOfType(SimulatedBmc.TEMPERATURE).isEmpty()) {
                capabilities.addCapability(NodeCapabilityType.THERMAL);
            }
            handler.handleEvent(capabilities, null);
        }
    }

    public void getMeasurement(NodeCapabilityType type, NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        switch (type) {
        case THERMAL: {
            List<SimulatedBmc.Sensor> temperatures = bmc.sensorsOfType(SimulatedBmc.TEMPERATURE);
            if (temperatures.isEmpty()) {
                handler.handleEvent(null, failure("no temperature sensor", CC_NOT_PRESENT, CMD_GET_SENSOR_READING));
                return;
            }
            ThermalMeasurementData thermal = new ThermalMeasurementData();
            thermal.minValue = Integer.MAX_VALUE;
            int sum = 0;
            for (SimulatedBmc.Sensor sensor : temperatures) {
                int reading = sensor.reading;
                sum += reading;
                thermal.minValue = Math.min(thermal.minValue, reading);
                thermal.maxValue = Math.max(thermal.maxValue, reading);
            }
            thermal.avgValue = thermal.currentValue = sum / temperatures.size();
            handler.handleEvent(thermal, null);
            break;
        }
        case MONITORING_SYSTEM_ON_STATUS: {
            SystemOnStatusData status = new SystemOnStatusData();
            status.isSystemOn = bmc.chassisOn;
            handler.handleEvent(status, null);
            break;
        }
        case MONITORING_SEL_STATUS:
            handler.handleEvent(bmc.sel.size(), null);
            break;
        case MONITORING_SENSOR:
            handler.handleEvent(readings(bmc), null);
            break;
        case MONITORING_TEMP_HEALTH_SENSOR:
            handler.handleEvent(health(bmc, SimulatedBmc.TEMPERATURE), null);
            break;
        case FAN_SPEED_MONITORING:
            handler.handleEvent(health(bmc, SimulatedBmc.FAN), null);
            break;
        default:
            handler.handleEvent(null, new PluginOperationFailedException("no measurement of " + type,
                    PluginOperationFailureReason.CAPABILITY_NOT_SUPPORTED));
        }
    }

    /** Sensor name to reading, for every sensor. */
    private static Map<String, Integer> readings(SimulatedBmc bmc) {
        Map<String, Integer> readings = new LinkedHashMap<>();
        for (SimulatedBmc.Sensor sensor : bmc.sensors) {
            readings.put(sensor.name, sensor.reading);
        }
        return readings;
    }

    /** Sensor name to whether it is within its threshold, for the sensors of a type (0: all). */
    private static Map<String, Boolean> health(SimulatedBmc bmc, int type) {
        Map<String, Boolean> health = new LinkedHashMap<>();
        for (SimulatedBmc.Sensor sensor : bmc.sensorsOfType(type)) {
            health.put(sensor.name, sensor.isHealthy());
        }
        return health;
    }

    public void getSDRData(NodeCommEventHandler handler) {
        answer(handler, bmc -> readings(bmc));
    }

    public void getGenericHealthData(NodeCommEventHandler handler) {
        answer(handler, bmc -> health(bmc, 0));
    }

    public void getSdrHeader(int recordId, NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        if (bmc.sensorByRecord(recordId) == null) {
            handler.handleEvent(null, failure("no SDR record " + recordId, CC_NOT_PRESENT, CMD_GET_SDR));
            return;
        }
        handler.handleEvent(new IpmiSdrHeader(recordId, 0x01), null);
    }

    public void getSdrByHeader(IpmiSdrHeader header, NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        SimulatedBmc.Sensor sensor = bmc.sensorByRecord(header.recordId);
        if (sensor == null) {
            handler.handleEvent(null, failure("no SDR record " + header.recordId, CC_NOT_PRESENT, CMD_GET_SDR));
            return;
        }
        handler.handleEvent(new IpmiSdr(sensor.number), null);
    }

    public void getSensorReading(int sensorNumber, NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        SimulatedBmc.Sensor sensor = bmc.sensorByNumber(sensorNumber);
        if (sensor == null) {
            handler.handleEvent(null, failure("no sensor " + sensorNumber, CC_NOT_PRESENT, CMD_GET_SENSOR_READING));
            return;
        }
        handler.handleEvent(Integer.valueOf(sensor.reading), null);
    }

    /** The BMC's own sensors, as the sensor configuration of its model. */
    public SensorConfig[] getSensorConfigList(String pluginName, String model, int manufacturerId, int productId) {
        SimulatedBmc bmc = session;
        List<SimulatedBmc.Sensor> sensors = bmc == null ? List.of() : bmc.sensors;
        SensorConfig[] configs = new SensorConfig[sensors.size()];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new SensorConfig();
            configs[i].sensorName = sensors.get(i).name;
            configs[i].sensorNumber = sensors.get(i).number;
        }
        PluginLogger.trace(pluginName + ": " + configs.length + " sensors configured for model " + model
                + " (manufacturer " + manufacturerId + ", product " + productId + ")");
        return configs;
    }

    /** Whether any configured sensor is present on the BMC. */
    public boolean isSensorExisting(NodeCapabilityType type, SensorConfig[] configs) {
        SimulatedBmc bmc = session;
        if (bmc == null || configs == null) {
            return false;
        }
        for (SensorConfig config : configs) {
            if (bmc.sensorByNumber(config.sensorNumber) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean hasSensor(int type) {
        SimulatedBmc bmc = session;
        return bmc != null && !bmc.sensorsOfType(type).isEmpty();
    }

    public boolean initTempHealthMonitor() {
        return hasSensor(SimulatedBmc.TEMPERATURE);
    }

    public boolean initFanFailureMonitor() {
        return hasSensor(SimulatedBmc.FAN);
    }

    public boolean initComponentHealthMonitor(String model) {
        return hasSensor(SimulatedBmc.POWER_SUPPLY);
    }

    /**
     * isGraceful is ignored in this stub, and chassisOn takes the requested state at once, whereas
     * a graceful power-off on a real BMC leaves the operating system time to shut down.
     */
    public void setNodePowerOnOffStatus(SystemOnStatusData status, boolean isGraceful, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.chassisOn = status.isSystemOn;
            return null;
        });
    }

    public void executeNodePowerControl(PowerControlOption option, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.chassisOn = option == PowerControlOption.POWER_ON;
            return null;
        });
    }

    public void setNodeEventsDestinationAddress(InetAddress destination, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.eventDestination = destination;
            return null;
        });
    }

    public void clearNodeEventsDestinationAddress(NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.eventDestination = null;
            return null;
        });
    }

    public void registerOnEvents(NodeCapabilityType[] eventTypes, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.registeredEvents.addAll(List.of(eventTypes));
            return null;
        });
    }

    public void deregisterOnEvents(NodeCapabilityType[] eventTypes, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            bmc.registeredEvents.removeAll(List.of(eventTypes));
            return null;
        });
    }

    /** Logs a test event in the SEL and sends its 16 record bytes to the event destination. */
    public void sendTestPlatformEvent(NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        if (bmc.eventDestination == null) {
            handler.handleEvent(null, failure("no event destination is set", CC_NOT_PRESENT, CMD_PLATFORM_EVENT));
            return;
        }
        // Nothing goes over the network in this stub: the record is added to the SEL and a copy to
        // sentEvents, where a real BMC would send the event to the destination address.
        ByteBuffer record = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        record.putShort((short) (bmc.sel.size() + 1)).put((byte) 0x02)
                .putInt((int) (System.currentTimeMillis() / 1000))
                .putShort((short) 0x0020).put((byte) 0x04)
                .put((byte) TEST_EVENT_SENSOR_TYPE).put((byte) 0).put((byte) 0x6F)
                .put((byte) 0).put((byte) 0xFF).put((byte) 0xFF);
        bmc.sel.add(record.array());
        bmc.sentEvents.add(record.array().clone());
        handler.handleEvent(null, null);
    }

    /** Decodes a 16-byte event record: the sensor type names the event, byte 11 is the sensor. */
    public PlatformEventData parsePlatformEvent(byte[] rawEvent) throws PluginIllegalArgumentException {
        NodeCapabilityType type = rawEvent.length == 16 ? EVENT_SENSOR_TYPES.get(rawEvent[10] & 0xFF) : null;
        if (type == null) {
            throw new PluginIllegalArgumentException("not a platform event this BMC sends");
        }
        PlatformEventData event = new PlatformEventData();
        event.eventType = type;
        event.sensorNumber = rawEvent[11] & 0xFF;
        return event;
    }

    /** Frees the event filter resources: no destination and no registered event types. */
    public void recycleNodeEventResource(String pefResource, NodeCommEventHandler handler) {
        answer(handler, bmc -> {
            PluginLogger.trace("recycling event resource " + pefResource + " on " + address);
            bmc.eventDestination = null;
            bmc.registeredEvents.clear();
            return null;
        });
    }

    public void verifyEventRoute(InetAddress localAddress, NodeCommEventHandler handler) {
        SimulatedBmc bmc = session(handler);
        if (bmc == null) {
            return;
        }
        if (localAddress != null && localAddress.equals(bmc.eventDestination)) {
            handler.handleEvent(true, null);
        } else {
            handler.handleEvent(null, new PluginOperationFailedException(
                    "events of " + address + " go to " + bmc.eventDestination + ", not " + localAddress));
        }
    }
}
