/*
 * Checks the plug-in's power-monitoring answers against a simulated BMC. Each test gets a node by
 * address from PluginHost and changes fields of its `bmc` before or after `connected()` to shape
 * the replies. It then calls a `monitoring` method through `ok`, which yields the result, or
 * through `fails`, which yields the expected exception. Sampling periods must be set before
 * averaged measurements succeed. The timed tests rely on `Thread.sleep` so that new readings enter
 * the averaging window.
 */
package cynotro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.InstantaneousPowerData;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import dcmhost.HostExample.Reply;

import java.util.Arrays;
import java.util.List;

import ni.dcmilib.Dcmi10IpmiPayloadRequest;

import org.junit.jupiter.api.Test;

class PowerMonitoringTest extends PluginHost {

    /**
     * Keeps only each period's upper bound, so the assertions compare `maxVal` alone; for example,
     * a period of 1 to 3600 seconds becomes 3600.
     */
    private static int[] seconds(SamplingPeriod[] periods) {
        return Arrays.stream(periods).mapToInt(period -> period.maxVal).toArray();
    }

    @Test
    void availableSamplingPeriodsAreDecodedFromTheBmc() throws Exception {
        Node node = node("127.0.0.1").connected();
        SamplingPeriod[] periods = ok(node.monitoring::getAvailablePowerSamplingPeriods);
        // The periods are compared as one string, so both the values and their order must match
        // what the BMC's rolling-average list decodes to.
        assertEquals("[3, 30, 60, 3600, 86400]", Arrays.toString(seconds(periods)));

        // The INBAND domain is expected to give a single range from 1 to 3600 seconds rather than
        // the list above.
        SamplingPeriod[] inband = ok(handler ->
                node.monitoring.getAvailablePowerSamplingPeriodsEx(handler, StatisticsDomainId.INBAND));
        assertEquals(1, inband[0].minVal);
        assertEquals(3600, inband[0].maxVal);

        // Emptying the BMC's period list after connecting must turn the same request into an
        // operation failure, not an empty array.
        node.bmc.rollingAveragePeriods = new byte[0];
        fails(PluginOperationFailedException.class, node.monitoring::getAvailablePowerSamplingPeriods);
        // The second address has its period list emptied before `connected()`, so this covers the
        // case where the list is empty from the start of the session.
        Node noPower = node("127.0.0.2");
        noPower.bmc.rollingAveragePeriods = new byte[0];
        noPower.connected();
        fails(PluginOperationFailedException.class, noPower.monitoring::getAvailablePowerSamplingPeriods);
    }

    @Test
    void samplingPeriodRules() throws Exception {
        Node node = node("127.0.0.1").connected();
        // Before any sampling period is set, the measurement is expected to fail with completion
        // code 0x80; the mask `& 0xFF` reads the code as an unsigned byte.
        assertEquals(0x80, fails(PluginOperationFailedException.class,
                node.monitoring::getNodePowerMeasurement).getOperationFailureCompletionCode() & 0xFF);
        // A period of 0 is expected to throw from the call itself, so it is asserted directly
        // rather than through `fails`, with a bare Reply as the handler.
        assertThrows(PluginIllegalArgumentException.class, () -> node.monitoring.setPowerSamplingPeriod(new Reply(), 0));
        // A period of 7 seconds matches none of the listed periods, so the call fails, and its
        // message is expected to list the accepted periods.
        String message = fails(PluginOperationFailedException.class,
                handler -> node.monitoring.setPowerSamplingPeriod(handler, 7)).getMessage();
        assertTrue(message.contains("3 ~ 3 seconds; 30 ~ 30 seconds;"), message);

        // 60 is accepted, and the average then equals the BMC's starting draw of 250 W, the same
        // value the instantaneous test reads first.
        ok(handler -> node.monitoring.setPowerSamplingPeriod(handler, 60));
        PowerMeasurementData power = ok(node.monitoring::getNodePowerMeasurement);
        assertEquals(250, power.avgValue);
        // Removing the period puts the node back into the state where measurement fails.
        ok(node.monitoring::removePowerSamplingPeriod);
        fails(PluginOperationFailedException.class, node.monitoring::getNodePowerMeasurement);
    }

    @Test
    void powerMeasurementAggregatesTheReadingsOfTheDcmPeriod() throws Exception {
        Node node = node("127.0.0.1").connected();
        // 6 s: the node period is 3 s, the only listed period that divides it
        ok(handler -> node.monitoring.setPowerSamplingPeriodEx(handler, 6, StatisticsDomainId.ENTIRE_PLATFORM));
        PowerMeasurementData power = ok(handler ->
                node.monitoring.getNodePowerMeasurementEx(handler, StatisticsDomainId.ENTIRE_PLATFORM));
        // Right after the period is set, the window holds only 250 W readings.
        assertEquals(250, power.avgValue);

        // Waiting 3.5 s, longer than one 3 s node period, adds a 310 W reading to the 6 s window,
        // so the average is (250 + 310) / 2 = 280, the minimum is 250 and the maximum is 310.
        node.bmc.powerDraw = 310;
        Thread.sleep(3500);
        power = ok(node.monitoring::getNodePowerMeasurement);
        assertEquals(280, power.avgValue);
        assertEquals(250, power.minValue);
        assertEquals(310, power.maxValue);

        // an active limit below the draw caps what the BMC measures
        node.bmc.powerLimit = 200;
        node.bmc.limitActive = true;
        // A further 3 s wait lets a reading capped at 200 W enter the window, so the minimum drops
        // to 200.
        Thread.sleep(3000);
        power = ok(node.monitoring::getNodePowerMeasurement);
        assertEquals(200, power.minValue);
    }

    @Test
    void powerReadingWithoutDataIsAnError() throws Exception {
        Node node = node("127.0.0.1").connected();
        // The BMC answers GET_POWER_READING with no data bytes, and the measurement is expected to
        // fail as an operation failure.
        node.bmc.answeredWithoutData.add(Dcmi10IpmiPayloadRequest.GET_POWER_READING);
        ok(handler -> node.monitoring.setPowerSamplingPeriod(handler, 60));
        fails(PluginOperationFailedException.class, node.monitoring::getNodePowerMeasurement);
    }

    @Test
    void readingBufferShrinksWhenTheNodePeriodGrows() throws Exception {
        Node node = node("127.0.0.1").connected();
        // node periods 30 s, then 3 s, then 60 s: each change starts polling with a reading
        for (int dcmPeriod : new int[] {90, 9, 60}) {
            ok(handler -> node.monitoring.setPowerSamplingPeriod(handler, dcmPeriod));
            ok(node.monitoring::getNodePowerMeasurement);
        }
        // at 60 s in a 60 s period the buffer holds one reading
        assertEquals(1, ((List<?>) node.mgmt.getClass().getField("powerDataList").get(node.mgmt)).size());
    }

    @Test
    void powerMeasurementWithTheChassisOffIsTheShutdownValue() throws Exception {
        Node node = node("127.0.0.1").connected();
        // The chassis is off before the period is set, and the average is expected to be 10 W
        // rather than the 250 W draw.
        node.bmc.chassisOn = false;
        ok(handler -> node.monitoring.setPowerSamplingPeriod(handler, 60));
        PowerMeasurementData power = ok(node.monitoring::getNodePowerMeasurement);
        assertEquals(10, power.avgValue);
    }

    @Test
    void instantaneousPowerFollowsTheBmcDraw() throws Exception {
        Node node = node("127.0.0.2");
        // Emptying the period list before connecting gives a node whose instantaneous readings are
        // expected to follow `powerDraw` directly, with no sampling period set.
        node.bmc.rollingAveragePeriods = new byte[0];
        node.connected();
        InstantaneousPowerData power = ok(node.monitoring::getNodeInstantaneousPowerData);
        assertEquals(250, power.data);
        node.bmc.powerDraw = 275;
        power = ok(node.monitoring::getNodeInstantaneousPowerData);
        assertEquals(275, power.data);
        // With the chassis off, the instantaneous reading is expected to be 10 W, the same value
        // the averaged measurement gives.
        node.bmc.chassisOn = false;
        power = ok(node.monitoring::getNodeInstantaneousPowerData);
        assertEquals(10, power.data);

        // A node at the other address, which keeps its rolling-average periods, is expected to
        // reject instantaneous readings as unsupported.
        fails(PluginUnsupportedOperationException.class,
                node("127.0.0.1").connected().monitoring::getNodeInstantaneousPowerData);
    }
}
