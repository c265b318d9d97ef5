// Stand-in for the DCMI library: the group extension id and command numbers of DCMI requests.
package ni.dcmilib;

public final class Dcmi10IpmiPayloadRequest {
    public static final byte DCMI_EXT_ID = (byte) 0xDC;

    public static final byte GET_DCMI_CAPABILITIES = 0x01;
    public static final byte GET_POWER_READING = 0x02;
    public static final byte GET_POWER_LIMIT = 0x03;
    public static final byte SET_POWER_LIMIT = 0x04;
    public static final byte ACTIVATE_POWER_LIMIT = 0x05;
    public static final byte GET_SENSOR_INFO = 0x07;
    /** The OEM request for the management controller's firmware version. */
    public static final byte GET_OEM_FIRMWARE_INFO = (byte) 0xF5;

    private Dcmi10IpmiPayloadRequest() {
    }
}
