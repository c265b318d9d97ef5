// Stand-in for the DCMI library: the power-limit policy as the plug-in keeps it for a node.
package ni.dcmilib;

public class DcmiPowerPolicyData implements Cloneable {
    /** 0: no limit. */
    private int powerLimit;
    /** Milliseconds; the default lies inside the simulated BMC's accepted range. */
    private int correctionTime = 6000;
    /** Seconds. */
    private int samplingPeriod = 1;
    private byte exceptionAction;
    private boolean active;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getPowerLimit() {
        return powerLimit;
    }

    public void setPowerLimit(int powerLimit) {
        this.powerLimit = powerLimit;
    }

    public int getCorrectionTime() {
        return correctionTime;
    }

    public void setCorrectionTime(int correctionTime) {
        this.correctionTime = correctionTime;
    }

    public int getSamplingPeriod() {
        return samplingPeriod;
    }

    public void setSamplingPeriod(int samplingPeriod) {
        this.samplingPeriod = samplingPeriod;
    }

    public byte getExceptionAction() {
        return exceptionAction;
    }

    public void setExceptionAction(byte exceptionAction) {
        this.exceptionAction = exceptionAction;
    }

    public void SetPolicyStatus(boolean active) {
        this.active = active;
    }

    public boolean getPolicyStatus() {
        return active;
    }
}
