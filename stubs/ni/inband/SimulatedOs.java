// Stand-in for a node's operating system as the inband library reaches it (over SSH), not
// rebuilt here: the state InbandCommand answers from. Every loopback address (127.0.0.0/8, or
// "localhost") has one, made with the defaults below on first use; any other address has none.
// Tests, the example and any caller reach it through SimulatedOs.at(address) and may change it.
package ni.inband;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedOs {
    private static final Map<String, SimulatedOs> SYSTEMS = new HashMap<>();

    public static synchronized SimulatedOs at(String address) {
        if (address == null || !(address.equals("localhost") || address.matches("127(\\.\\d{1,3}){3}"))) {
            return null;
        }
        return SYSTEMS.computeIfAbsent(address, a -> new SimulatedOs());
    }

    public static synchronized void resetAll() {
        SYSTEMS.clear();
    }

    public String user = "root";
    public String password = "root";
    public String sshPort = "22";

    /** Each data set the node's OS reports: name to value. */
    public final Map<String, Integer> estimation = new ConcurrentHashMap<>(Map.of("estimatedPowerWatts", 180));
    public final Map<String, Integer> utilization = new ConcurrentHashMap<>(Map.of("cpuPercent", 35, "memoryPercent", 50));
    public final Map<String, Integer> diskIo = new ConcurrentHashMap<>(Map.of("readKBps", 1200, "writeKBps", 800));
    public final Map<String, Integer> performance = new ConcurrentHashMap<>(Map.of("cpuFrequencyMHz", 2400));
    public final Map<String, Integer> smart = new ConcurrentHashMap<>(Map.of("sdaReallocatedSectors", 0, "sdaTemperatureC", 34));
}
