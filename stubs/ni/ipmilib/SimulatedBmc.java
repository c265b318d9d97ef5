// Stand-in for the node's BMC, a device that is not rebuilt here: the state that the IPMI/DCMI
// library stand-ins (IpmiTarget, ni.dcmilib.Dcmi10CommandExecutor) answer from. Every loopback
// address (127.0.0.0/8, or "localhost") has a simulated BMC of its own, made with the defaults
// below on first use; any other address has none and does not answer. Tests, the example and any
// caller reach a BMC through SimulatedBmc.at(address) and may change its public fields.
package ni.ipmilib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedBmc {
    /** IPMI sensor types. */
    public static final int TEMPERATURE = 0x01;
    public static final int FAN = 0x04;
    public static final int POWER_SUPPLY = 0x08;
    /** DCMI entity id of the inlet temperature. */
    public static final int ENTITY_INLET = 0x40;

    private static final Map<String, SimulatedBmc> BMCS = new HashMap<>();

    /** The BMC at a loopback address, made on first use; null for any other address. */
    public static synchronized SimulatedBmc at(String address) {
        if (address == null || !(address.equals("localhost") || address.matches("127(\\.\\d{1,3}){3}"))) {
            return null;
        }
        return BMCS.computeIfAbsent(address, a -> new SimulatedBmc());
    }

    /** Forgets every BMC, so the next use of an address starts from the defaults. */
    public static synchronized void resetAll() {
        BMCS.clear();
    }

    /** One sensor with its record; a fan is healthy at or above its threshold, any other at or below. */
    public static class Sensor {
        public final String name;
        public final int number;
        public final int recordId;
        public final int type;
        public final int entity;
        public volatile int reading;
        public volatile int threshold;

        public Sensor(String name, int number, int recordId, int type, int entity, int reading, int threshold) {
            this.name = name;
            this.number = number;
            this.recordId = recordId;
            this.type = type;
            this.entity = entity;
            this.reading = reading;
            this.threshold = threshold;
        }

        public boolean isHealthy() {
            return type == FAN ? reading >= threshold : reading <= threshold;
        }
    }

    // session
    public String user = "admin";
    public String password = "admin";

    // identity
    public String macAddress = "00:1e:67:0a:0b:0c";
    public String deviceModel = "S2600";
    public String productName = "SimServer";
    public String productSerial = "SN-0001";
    public String assetTag = "RACK1-U10";
    public String systemGuid = "4c4c4544-0031-3210-8052-b2c04f333231";
    public byte[] firmwareVersion = {1, 5};
    public int manufacturerId = 343;
    public int productId = 0x0B01;
    /** Whether the BMC answers the OEM firmware request, and what it answers. */
    public boolean oemSupported = true;
    public int oemFirmwareMajor = 2;
    public int oemFirmwareMinorBcd = 0x25;

    // power
    public boolean powerManagement = true;
    public volatile boolean chassisOn = true;
    public volatile int powerDraw = 250;
    /** DCMI rolling-average periods: bits 7:6 unit (s, min, h, day), bits 5:0 count. */
    public byte[] rollingAveragePeriods = {0x03, 0x1E, 0x41, (byte) 0x81, (byte) 0xC1};
    public int minPowerLimit = 120;
    public int maxPowerLimit = 450;
    public int minCorrectionTimeMs = 1000;
    public int maxCorrectionTimeMs = 60000;

    // power-limit policy
    public boolean limitSet;
    public volatile boolean limitActive;
    public volatile int powerLimit;
    public int correctionTimeMs;
    public int samplingPeriod;
    public byte exceptionAction;

    public final List<Sensor> sensors = new CopyOnWriteArrayList<>(List.of(
            new Sensor("Inlet Temp", 0x30, 18, TEMPERATURE, ENTITY_INLET, 24, 42),
            new Sensor("CPU1 Temp", 0x31, 19, TEMPERATURE, 0x03, 55, 95),
            new Sensor("FAN1", 0x40, 20, FAN, 0x1D, 4800, 600),
            new Sensor("PSU1 Status", 0x50, 21, POWER_SUPPLY, 0x0A, 0, 0)));

    /** DCMI and OEM commands (Dcmi10IpmiPayloadRequest codes) that this BMC answers with no data. */
    public final Set<Byte> answeredWithoutData = ConcurrentHashMap.newKeySet();

    // SEL and platform events
    public final List<byte[]> sel = new CopyOnWriteArrayList<>();
    public InetAddress eventDestination;
    public final Set<NodeCapabilityType> registeredEvents =
            Collections.synchronizedSet(EnumSet.noneOf(NodeCapabilityType.class));
    /** Raw bytes of each event the BMC sent to its event destination. */
    public final List<byte[]> sentEvents = new CopyOnWriteArrayList<>();

    /** The power the BMC measures: the draw, capped by an active limit; nothing while the chassis is off. */
    public int measuredPower() {
        if (!chassisOn) {
            return 0;
        }
        return limitActive && powerLimit < powerDraw ? powerLimit : powerDraw;
    }

    public List<Sensor> sensorsOfType(int type) {
        List<Sensor> found = new ArrayList<>();
        for (Sensor sensor : sensors) {
            if (type == 0 || sensor.type == type) {
                found.add(sensor);
            }
        }
        return found;
    }

    public Sensor sensorByNumber(int number) {
        for (Sensor sensor : sensors) {
            if (sensor.number == number) {
                return sensor;
            }
        }
        return null;
    }

    public Sensor sensorByRecord(int recordId) {
        for (Sensor sensor : sensors) {
            if (sensor.recordId == recordId) {
                return sensor;
            }
        }
        return null;
    }
}
