// Stand-in for the DCMI library: sends DCMI requests over the node's IPMI session. It answers
// each request on the calling thread from the SimulatedBmc of that session, as an
// IpmiPayloadResponse whose data follows the DCMI 1.5 response layout (group extension id 0xDC
// first); a non-zero completion code reaches the handler as a PluginOperationFailedException.
package ni.dcmilib;

import static ni.dcmilib.Dcmi10IpmiPayloadRequest.DCMI_EXT_ID;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import ni.ipmilib.IpmiTarget;
import ni.ipmilib.SimulatedBmc;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class Dcmi10CommandExecutor {
    private static final byte CC_NO_LIMIT_SET = (byte) 0x80;
    private static final byte CC_LIMIT_OUT_OF_RANGE = (byte) 0x84;
    private static final byte CC_CORRECTION_TIME_OUT_OF_RANGE = (byte) 0x85;
    private static final byte CC_INVALID_COMMAND = (byte) 0xC1;
    private static final byte CC_INVALID_DATA_FIELD = (byte) 0xCC;
    /** DCMI version 1.5, parameter revision 2: the first bytes after the id in a capabilities reply. */
    private static final byte[] CAPABILITIES_HEADER = {1, 5, 2};

    public IpmiTarget ipmi = new IpmiTarget();
    private final DcmiPowerPolicyData curPolicy = new DcmiPowerPolicyData();
    private String ipAddress;
    private String model;
    private byte rsAddr;
    private byte targetChannelNum;
    private String versionInfo;

    public IpmiTarget getIpmiInstance() {
        return ipmi;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIPAddress() {
        return ipAddress;
    }

    public DcmiPowerPolicyData getCurPolicy() {
        return curPolicy;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    /** Where further DCMI requests are bridged to, and the DCMI version the node reported. */
    public void setRsAddr(byte rsAddr) {
        this.rsAddr = rsAddr;
    }

    public void setTargetChannelNum(byte targetChannelNum) {
        this.targetChannelNum = targetChannelNum;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }

    /**
     * Answers data (or a completion code) the way the library does: an error for a non-zero code,
     * and no data for a command the BMC answers without data.
     */
    private static void reply(SimulatedBmc bmc, NodeCommEventHandler handler, byte command, byte completionCode,
            byte[] data) {
        IpmiPayloadResponse response = new IpmiPayloadResponse(command, completionCode,
                bmc.answeredWithoutData.contains(command) ? null : data);
        try {
            response.verifySuccessfulCompletion();
        } catch (PluginOperationFailedException e) {
            handler.handleEvent(null, e);
            return;
        }
        handler.handleEvent(response, null);
    }

    private static ByteBuffer dcmiData(int length) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put(DCMI_EXT_ID);
    }

    /** Parameters 1 (supported capabilities), 3 (optional attributes) and 5 (rolling-average periods). */
    public void getDcmiCapabilities(byte parameter, NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        byte cmd = Dcmi10IpmiPayloadRequest.GET_DCMI_CAPABILITIES;
        switch (parameter) {
        case 1:
            reply(bmc, handler, cmd, (byte) 0, dcmiData(7).put(CAPABILITIES_HEADER).put((byte) 0)
                    .put((byte) (bmc.powerManagement ? 0x01 : 0x00)).put((byte) 0x01).array());
            break;
        case 3:
            // BMC slave address 0x20 on channel 0
            reply(bmc, handler, cmd, (byte) 0, dcmiData(6).put(CAPABILITIES_HEADER).put((byte) 0x20).put((byte) 0x00).array());
            break;
        case 5:
            byte[] periods = bmc.rollingAveragePeriods;
            reply(bmc, handler, cmd, (byte) 0, dcmiData(5 + periods.length).put(CAPABILITIES_HEADER)
                    .put((byte) periods.length).put(periods).array());
            break;
        default:
            reply(bmc, handler, cmd, CC_INVALID_DATA_FIELD, null);
        }
    }

    /**
     * Current, minimum, maximum and average power, timestamp, period and reading state; state bit 6
     * (reading active) is set only while the system is on.
     */
    public void getDcmiPowerReading(NodeCommEventHandler handler, int rawSamplingPeriod, boolean enhanced) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        short power = (short) bmc.measuredPower();
        int periodMs = enhanced ? decodePeriodSeconds(rawSamplingPeriod) * 1000 : 1000;
        // Minimum, maximum and average always repeat the current reading here, and without the
        // enhanced form the period is always 1000 ms; under DCMI a BMC reports the minimum,
        // maximum and average over its own statistics period.
        reply(bmc, handler, Dcmi10IpmiPayloadRequest.GET_POWER_READING, (byte) 0,
                dcmiData(18).putShort(power).putShort(power).putShort(power).putShort(power)
                        .putInt((int) (System.currentTimeMillis() / 1000)).putInt(periodMs)
                        .put((byte) (bmc.chassisOn ? 0x40 : 0x00)).array());
    }

    private static int decodePeriodSeconds(int raw) {
        int[] unitSeconds = {1, 60, 3600, 86400};
        return (raw & 0x3F) * unitSeconds[(raw & 0xC0) >> 6];
    }

    /** Record ids of the sensors of a type and entity, from a start instance. */
    public void getDcmiSensorInfo(byte sensorType, byte entityId, byte entityInstance, byte startInstance,
            NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        List<Integer> recordIds = new ArrayList<>();
        for (SimulatedBmc.Sensor sensor : bmc.sensorsOfType(sensorType & 0xFF)) {
            if (sensor.entity == (entityId & 0xFF)) {
                recordIds.add(sensor.recordId);
            }
        }
        List<Integer> listed = recordIds.subList(Math.min(startInstance & 0xFF, recordIds.size()), recordIds.size());
        ByteBuffer data = dcmiData(3 + 2 * listed.size()).put((byte) recordIds.size()).put((byte) listed.size());
        for (int recordId : listed) {
            data.putShort((short) recordId);
        }
        reply(bmc, handler, Dcmi10IpmiPayloadRequest.GET_SENSOR_INFO, (byte) 0, data.array());
    }

    /** 0x80 until a limit was set. */
    public void getDcmiPowerLimit(NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        byte cmd = Dcmi10IpmiPayloadRequest.GET_POWER_LIMIT;
        if (!bmc.limitSet) {
            reply(bmc, handler, cmd, CC_NO_LIMIT_SET, null);
            return;
        }
        reply(bmc, handler, cmd, (byte) 0, dcmiData(14).putShort((short) 0).put(bmc.exceptionAction)
                .putShort((short) bmc.powerLimit).putInt(bmc.correctionTimeMs).putShort((short) 0)
                .putShort((short) bmc.samplingPeriod).array());
    }

    /** 0x84 for a limit outside the BMC's range, 0x85 for a correction time outside its range. */
    public void setDcmiPowerLimit(DcmiPowerPolicyData policy, NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        byte cmd = Dcmi10IpmiPayloadRequest.SET_POWER_LIMIT;
        if (policy.getPowerLimit() < bmc.minPowerLimit || policy.getPowerLimit() > bmc.maxPowerLimit) {
            reply(bmc, handler, cmd, CC_LIMIT_OUT_OF_RANGE, null);
            return;
        }
        if (policy.getCorrectionTime() < bmc.minCorrectionTimeMs || policy.getCorrectionTime() > bmc.maxCorrectionTimeMs) {
            reply(bmc, handler, cmd, CC_CORRECTION_TIME_OUT_OF_RANGE, null);
            return;
        }
        bmc.limitSet = true;
        bmc.powerLimit = policy.getPowerLimit();
        bmc.correctionTimeMs = policy.getCorrectionTime();
        bmc.samplingPeriod = policy.getSamplingPeriod();
        bmc.exceptionAction = policy.getExceptionAction();
        reply(bmc, handler, cmd, (byte) 0, dcmiData(3).array());
    }

    public void activeDeactivePowerLimit(boolean activate, NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        bmc.limitActive = activate;
        reply(bmc, handler, Dcmi10IpmiPayloadRequest.ACTIVATE_POWER_LIMIT, (byte) 0, dcmiData(3).array());
    }

    /** The OEM firmware reply: manufacturer id, then the major version at 4 and the BCD minor at 5. */
    public void getIRMCInfo(NodeCommEventHandler handler) {
        SimulatedBmc bmc = ipmi.session(handler);
        if (bmc == null) {
            return;
        }
        byte cmd = Dcmi10IpmiPayloadRequest.GET_OEM_FIRMWARE_INFO;
        if (!bmc.oemSupported) {
            reply(bmc, handler, cmd, CC_INVALID_COMMAND, null);
            return;
        }
        reply(bmc, handler, cmd, (byte) 0, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(bmc.manufacturerId).put((byte) bmc.oemFirmwareMajor).put((byte) bmc.oemFirmwareMinorBcd).array());
    }
}
