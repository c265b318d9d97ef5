package cynotro;

/**
 * Phases of retrieving the node system information.
 */
enum GetNodeSysInfoPhase {
    /**
     * Listed in the order the system info is fetched.
     */
    GET_MAC_ADDRESS,
    GET_DEVICE_MODEL,
    GET_PRODUCT_SERIAL,
    GET_USER_DEFINED_TAG,
    GET_SYSTEM_GUID,
    GET_IRMC_VERSION,
}
