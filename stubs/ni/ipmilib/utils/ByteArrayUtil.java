// Stand-in for the IPMI library: unsigned integers read from IPMI message bytes.
package ni.ipmilib.utils;

public final class ByteArrayUtil {
    private ByteArrayUtil() {
    }

    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | (int2FromByteArrayLsbFirst(data, offset + 2) << 16);
    }
}
