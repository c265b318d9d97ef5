// Stand-in for the IPMI library: a full sensor data record.
package ni.ipmilib.utils;

public class IpmiSdr {
    private final int sensorNumber;

    public IpmiSdr(int sensorNumber) {
        this.sensorNumber = sensorNumber;
    }

    public int getSensorNumber() {
        return sensorNumber;
    }
}
