package dcmhost;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the DCM management server's part, and no more: starts an embedded OSGi framework (Apache
 * Felix) whose system bundle exports the host API and the node libraries, installs and starts the
 * plug-in bundle, takes its PluginMgmt service and drives one node through it.
 *
 * Arguments: [BMC address] [BMC user] [BMC password], by default 127.0.0.1 and the simulated BMC's
 * credentials. The bundle jar is the system property cynotro.bundle (set by the build).
 */
public class HostExample {
    /** Packages the host provides to plug-ins: its API and the IPMI/DCMI and inband libraries. */
    public static final String HOST_PACKAGES = "com.intel.dcm.core,com.intel.dcm.intf.plugin,"
            + "com.intel.dcm.intf.plugin.helpers,com.intel.dcm.intf.plugin.helpers.pluginexceptions,"
            + "ni.dcmilib,ni.ipmilib,ni.ipmilib.utils,ni.inband";

    /** A request's answer, as the plug-in hands it to the host's event handler. */
    public static final class Reply implements NodeCommEventHandler {
        /**
         * The latch is counted down once, so only the first answer is kept and any later call to
         * handleEvent is ignored.
         */
        private final CountDownLatch answered = new CountDownLatch(1);
        public volatile Object result;
        public volatile Throwable error;

        @Override
        public int handleEvent(Object result, Throwable error) {
            if (answered.getCount() > 0) {
                this.result = result;
                this.error = error;
                answered.countDown();
            }
            return 0;
        }

        /** Waits for the answer; false when none came within the time. */
        public boolean await(long seconds) throws InterruptedException {
            return answered.await(seconds, TimeUnit.SECONDS);
        }
    }

    /** Starts a framework that exports the host packages, then installs and starts the plug-in bundle. */
    public static Framework startFramework(File bundleJar) throws Exception {
        Map<String, String> config = new HashMap<>();
        // Each run gets its own new storage directory, so no bundle state is left from an earlier
        // run.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("dcm-felix").toString());
        // Cleaning on first init also clears the cache if the storage directory is reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports these packages. The plug-in's imports then resolve to the
        // host's own classes, which the casts to PluginMgmt, NodeMgmt and NodeMonitoring rely on.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, HOST_PACKAGES);
        // This takes the first FrameworkFactory on the class path. The iterator throws if there is
        // none.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        Bundle plugin = framework.getBundleContext().installBundle(bundleJar.toURI().toString());
        // Starting resolves the bundle, so it fails here if any of its imports are not exported.
        plugin.start();
        return framework;
    }

    public static File bundleJar() {
        // The default path applies only when cynotro.bundle is not set.
        return new File(System.getProperty("cynotro.bundle", "target/cynotro-1.0.0.jar"));
    }

    /** The plug-in's PluginMgmt service, as the host takes it from the service registry. */
    public static PluginMgmt pluginService(Framework framework) {
        BundleContext context = framework.getBundleContext();
        ServiceReference<?> reference = context.getServiceReference(PluginMgmt.class.getName());
        // Null when no bundle has registered the service, for example after the plug-in bundle
        // stopped.
        return reference == null ? null : (PluginMgmt) context.getService(reference);
    }

    public static Bundle pluginBundle(Framework framework) {
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            // This matches the plug-in by its symbolic name. Null is returned when it is not
            // installed.
            if ("cynotro".equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    public static Properties nodeProperties(String address, String user, String password) {
        Properties properties = new Properties();
        properties.setProperty(EntityProperty.BMC_ADDRESS.toString(), address);
        properties.setProperty(EntityProperty.BMC_USER.toString(), user);
        properties.setProperty(EntityProperty.BMC_PASSWORD.toString(), password);
        return properties;
    }

    public interface Request {
        void send(NodeCommEventHandler handler) throws Exception;
    }

    private static boolean print(String label, Request request) throws Exception {
        Reply reply = new Reply();
        request.send(reply);
        // Waits at most 15 seconds, then reports no answer instead of blocking.
        if (!reply.await(15)) {
            System.out.println(label + ": no answer");
            return false;
        }
        System.out.println(label + ": " + describe(reply.result)
                + (reply.error == null ? "" : " (error: " + reply.error + ")"));
        // True only for an answer without error. Main goes on past connect only then.
        return reply.error == null;
    }

    /** A readable form of a result: the public fields of the host API's data types. */
    static String describe(Object value) throws IllegalAccessException {
        // Arrays are described element by element, recursively.
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("[");
            for (Object element : (Object[]) value) {
                text.append(text.length() > 1 ? ", " : "").append(describe(element));
            }
            return text.append("]").toString();
        }
        // Only host API types with public fields are expanded. Null, enums and every other type
        // are printed as they are.
        if (value == null || !value.getClass().getName().startsWith("com.intel.dcm")
                || value.getClass().isEnum() || value.getClass().getFields().length == 0) {
            return String.valueOf(value);
        }
        StringBuilder text = new StringBuilder("{");
        for (Field field : value.getClass().getFields()) {
            // Static fields are left out, so only per-instance values are shown.
            if (!Modifier.isStatic(field.getModifiers())) {
                text.append(text.length() > 1 ? ", " : "").append(field.getName()).append('=')
                        .append(field.get(value));
            }
        }
        return text.append("}").toString();
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";

        Framework framework = startFramework(bundleJar());
        try {
            PluginMgmt plugin = pluginService(framework);
            System.out.println("plug-in capabilities: " + plugin.getPluginCapabilities());
            NodeMgmt node = plugin.getNodeMgmtInstance(nodeProperties(address, user, password));
            // The node manager also has to implement NodeMonitoring. Otherwise the cast throws.
            NodeMonitoring monitoring = (NodeMonitoring) node;
            if (print("connect " + address, node::connect)) {
                print("system info", node::getNodeSysInfo);
                print("capabilities", node::getNodeCapabilities);
                print("power sampling period 60 s", handler -> monitoring.setPowerSamplingPeriod(handler, 60));
                print("power measurement", monitoring::getNodePowerMeasurement);
                print("thermal measurement", monitoring::getNodeThermalMeasurement);
                print("disconnect", node::disconnect);
            }
        } finally {
            // The plug-in bundle is stopped on its own before the framework, even when a request
            // threw.
            pluginBundle(framework).stop();
            framework.stop();
            // Waits up to 10 seconds (10000 ms) for the framework to finish stopping.
            framework.waitForStop(10000);
        }
    }
}
