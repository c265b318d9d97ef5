/*
 * Selects which policy field a control-policy update changes; NONE is rejected as invalid.
 */
package cynotro;

public enum DcmiPolicyParamType {
    NONE, POWER_LIMIT, SAMPLING_PERIOD
}
