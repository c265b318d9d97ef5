/*
 * Gives each test class the host side of the tests. One OSGi framework holding the started plug-in
 * bundle is shared through static fields, and the simulated devices are reset before every test.
 * Helpers build nodes that carry the BMC and every plug-in view of it, send requests and wait for
 * the single answer. A second, configured framework can also be run, with the plug-in service
 * switched over to it for the length of some checks.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.NodeControl;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.OSMgmt;
import com.intel.dcm.intf.plugin.PluginMgmt;

import dcmhost.HostExample;
import dcmhost.HostExample.Reply;
import dcmhost.HostExample.Request;

import java.nio.file.Path;
import java.util.Properties;

import ni.inband.SimulatedOs;
import ni.ipmilib.SimulatedBmc;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.osgi.framework.launch.Framework;

/**
 * The host's side of each test class: one framework with the plug-in bundle started, as the
 * example starts it, and fresh simulated devices for each test.
 */
abstract class PluginHost {
    /**
     * Static, so it is shared by every test in a class; each test class overwrites it in
     * startHost.
     */
    static Framework framework;
    /**
     * Tests that restart the bundle or use a second framework reassign this, and node() always
     * takes its node managers from the current value.
     */
    static PluginMgmt plugin;

    @BeforeAll
    static void startHost() throws Exception {
        // JUnit runs this once for each subclass, so every test class starts its own framework
        // from the same bundle jar.
        framework = HostExample.startFramework(HostExample.bundleJar());
        plugin = HostExample.pluginService(framework);
    }

    @AfterAll
    static void stopHost() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
    }

    /**
     * Tests change simulator fields such as rollingAveragePeriods or limitActive, so both
     * simulators are reset before every test to keep those changes from reaching the next one.
     */
    @BeforeEach
    void freshDevices() {
        SimulatedBmc.resetAll();
        SimulatedOs.resetAll();
    }

    /** A node with a node manager from the plug-in, its BMC and the plug-in's views of it. */
    static final class Node {
        /**
         * Obtained from SimulatedBmc.at with the node's own address, so each test address gets its
         * own BMC instance.
         */
        final SimulatedBmc bmc;
        final NodeMgmt mgmt;
        final NodeMonitoring monitoring;
        final NodeControl control;
        final OSMgmt os;

        Node(String address, Properties properties) throws Exception {
            bmc = SimulatedBmc.at(address);
            mgmt = plugin.getNodeMgmtInstance(properties);
            // The three casts succeed only if the plug-in's node manager implements every view;
            // otherwise construction fails with ClassCastException. All four fields refer to one
            // object.
            monitoring = (NodeMonitoring) mgmt;
            control = (NodeControl) mgmt;
            os = (OSMgmt) mgmt;
        }

        Node connected() throws Exception {
            // The cast to Boolean and the unboxing make a null or non-Boolean result fail here
            // too, not only a false one.
            assertTrue((Boolean) ok(mgmt::connect));
            return this;
        }
    }

    static Node node(String address) throws Exception {
        return new Node(address, HostExample.nodeProperties(address, "admin", "admin"));
    }

    static Reply call(Request request) throws Exception {
        Reply reply = new Reply();
        request.send(reply);
        // Fails the test when the handler is not called within 15 seconds. Reply keeps only the
        // first answer, so any later answers are ignored.
        assertTrue(reply.await(15), "the handler got no answer");
        return reply;
    }

    @SuppressWarnings("unchecked")
    static <T> T ok(Request request) throws Exception {
        Reply reply = call(request);
        assertNull(reply.error, () -> "unexpected error: " + reply.error);
        // The cast is unchecked, so a result of the wrong type surfaces as a ClassCastException
        // where the caller assigns it.
        return (T) reply.result;
    }

    static <T extends Throwable> T fails(Class<T> type, Request request) throws Exception {
        Reply reply = call(request);
        // assertInstanceOf also fails when the error is null, so fails() covers a request that
        // unexpectedly succeeded.
        return assertInstanceOf(type, reply.error);
    }

    interface Checks {
        void run() throws Exception;
    }

    /**
     * Runs the checks against a second framework whose plug-in reads its files from
     * dcm/bin/plugins, as the host has it when com.intel.dcm.configfile names dcm/conf.
     */
    static void withPluginConfiguredIn(Path dcm, Checks checks) throws Exception {
        // The property must be set before startFramework, because the plug-in reads its
        // configuration when the bundle starts.
        System.setProperty("com.intel.dcm.configfile", dcm.resolve("conf/user.config.xml").toString());
        Framework configured = HostExample.startFramework(HostExample.bundleJar());
        try {
            // The shared plugin field points at the second framework's service while the checks
            // run, so node() builds node managers from it.
            plugin = HostExample.pluginService(configured);
            checks.run();
        } finally {
            // Cleanup runs even when checks fail. The property is cleared and the second framework
            // stopped, and plugin goes back to the class framework's service so later tests use it
            // again.
            System.clearProperty("com.intel.dcm.configfile");
            configured.stop();
            configured.waitForStop(10000);
            plugin = HostExample.pluginService(framework);
        }
    }
}
