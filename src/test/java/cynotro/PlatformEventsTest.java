/*
 * Tests platform events on a connected node. The destination address and the event registrations
 * are written to the simulated BMC, a test event is sent and parsed back, and then deregister,
 * clear and recycle each undo part of that state. It also checks the errors from sending before
 * setup, from parsing null, and from a node that never connected.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.PlatformEventData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.InetAddress;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PlatformEventsTest extends PluginHost {

    @Test
    void testEventReachesTheDestinationAndIsParsed() throws Exception {
        Node node = node("127.0.0.1").connected();
        // Loopback is used both as the destination for events and as the address that
        // verifyEventRoute checks.
        InetAddress destination = InetAddress.getByName("127.0.0.1");
        NodeCapabilityType[] events = {NodeCapabilityType.TEST_EVENT, NodeCapabilityType.FAN_EVENT};
        ok(handler -> node.mgmt.setNodeEventsDestinationAddress(handler, destination));
        ok(handler -> node.mgmt.registerOnEvents(handler, events));
        // The BMC records registrations as a set, so the array's two types are compared without
        // regard to order.
        assertEquals(Set.of(events), node.bmc.registeredEvents);

        ok(node.mgmt::sendTestPlatformEvent);
        assertEquals(1, node.bmc.sentEvents.size());
        // parsePlatformEvent returns its result directly instead of through a handler, and it
        // takes the raw event the simulated BMC recorded as sent.
        PlatformEventData event = node.mgmt.parsePlatformEvent(node.bmc.sentEvents.get(0));
        assertEquals(NodeCapabilityType.TEST_EVENT, event.eventType);
        assertEquals(true, ok(handler -> node.mgmt.verifyEventRoute(handler, destination)));

        // Deregistering FAN_EVENT leaves TEST_EVENT registered, so deregistration removes only the
        // types it is given.
        ok(handler -> node.mgmt.deregisterOnEvents(handler, new NodeCapabilityType[] {NodeCapabilityType.FAN_EVENT}));
        assertEquals(Set.of(NodeCapabilityType.TEST_EVENT), node.bmc.registeredEvents);
        ok(node.mgmt::clearNodeEventsDestinationAddress);
        assertNull(node.bmc.eventDestination);
        ok(handler -> node.mgmt.setNodeEventsDestinationAddress(handler, destination));
        // recycleNodeEventResource clears both the destination and every registration in one
        // request, as the two assertions after it check.
        ok(handler -> node.mgmt.recycleNodeEventResource(handler, "127.0.0.1"));
        assertNull(node.bmc.eventDestination);
        assertTrue(node.bmc.registeredEvents.isEmpty());
    }

    @Test
    void eventErrors() throws Exception {
        Node node = node("127.0.0.1").connected();
        // Sending a test event with no destination set fails as an operation, and the BMC records
        // nothing sent.
        fails(PluginOperationFailedException.class, node.mgmt::sendTestPlatformEvent);
        assertTrue(node.bmc.sentEvents.isEmpty());
        // A null event is rejected by throwing to the caller, not through a handler.
        assertThrows(PluginIllegalArgumentException.class, () -> node.mgmt.parsePlatformEvent(null));
        // A node manager that never connected fails with a communication error instead of the
        // operation error seen above.
        fails(PluginCommunicationException.class,
                node("127.0.0.2").mgmt::sendTestPlatformEvent);
    }
}
