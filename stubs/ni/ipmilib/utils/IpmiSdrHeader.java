// Stand-in for the IPMI library: the header of a sensor data record.
package ni.ipmilib.utils;

public class IpmiSdrHeader {
    public final int recordId;
    public final int recordType;

    public IpmiSdrHeader(int recordId, int recordType) {
        this.recordId = recordId;
        this.recordType = recordType;
    }
}
