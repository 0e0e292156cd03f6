/*
 * Tests the metrics handlers that MetricsLoader builds from a config naming their class. load puts
 * the class name under classPath plus any key and value pairs given, builds the handler and calls
 * onInit. feed passes one MetricsMessage at a given time and collects what the handler emits
 * through its callback, and finish does the same for onFinish. The cases cover Pass and
 * ThrottleDump, which emit on a throttle, and the three totals, which add up numeric values.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.message.MetricsMessage;
import com.belnonex.assimil.message.MetricsMessage.MetricsData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MetricsLoaderTest {

    static Metrics load(Class<?> cls, Object... settings) {
        Config.MetricsConfig config = new Config.MetricsConfig();
        config.put("classPath", cls.getName());
        // Settings alternate key and value, so an odd count runs past the array's end.
        for (int i = 0; i < settings.length; i += 2) {
            config.put((String) settings[i], settings[i + 1]);
        }
        Metrics metrics = MetricsLoader.load(config);
        metrics.onInit();
        return metrics;
    }

    /** Feeds one message and returns what it put out. */
    static List<Object> feed(Metrics metrics, long time, MetricsData... data) {
        List<Object> out = new ArrayList<>();
        metrics.onMessage(new MetricsMessage("m", new ArrayList<>(List.of(data)), time), out::add);
        return out;
    }

    static List<Object> finish(Metrics metrics) {
        List<Object> out = new ArrayList<>();
        metrics.onFinish(out::add);
        return out;
    }

    static MetricsData d(String oid, Object value) {
        return new MetricsData(oid, value);
    }

    @Test
    void passSendsOnceThrottleTimeHasGoneByAndSkipsEmptyWhenAsked() {
        // Here throttle is given as the string "10" and ignoreEmpty as a boolean; the next test
        // passes the other forms.
        Metrics pass = load(Pass.class, "throttle", "10", "ignoreEmpty", true);
        // Trace: time 9 is within the first 10, time 10 sends, and 19 is only 9 later. The empty
        // message at 20 is skipped without resetting the throttle, so the data at 20 still goes
        // out.
        assertTrue(feed(pass, 9, d("a", 1)).isEmpty());
        assertEquals(1, feed(pass, 10, d("a", 1)).size());
        assertTrue(feed(pass, 19, d("a", 2)).isEmpty());
        assertTrue(feed(pass, 20).isEmpty());
        assertEquals(1, ((List<?>) feed(pass, 20, d("a", 3)).get(0)).size());

        Metrics everything = load(Pass.class);
        // Without settings every message is sent, even an empty one at time 0 as an empty list,
        // and finishing emits nothing.
        assertEquals(List.of(List.of()), feed(everything, 0));
        assertTrue(finish(everything).isEmpty());
    }

    @Test
    void throttleDumpKeepsTheLatestDataPerObjectBetweenFlushes() {
        Metrics dump = load(ThrottleDump.class, "throttle", 5, "ignoreEmpty", "true");
        // Data is held until time 5, when a's latest value 3 replaces its 1 and b's 2 is kept,
        // giving two entries.
        assertTrue(feed(dump, 1, d("a", 1), d("b", 2)).isEmpty());
        List<Object> out = feed(dump, 5, d("a", 3));
        Collection<?> flushed = (Collection<?>) out.get(0);
        assertEquals(2, flushed.size());
        assertTrue(flushed.stream().anyMatch(x -> ((MetricsData) x).oid.equals("a") && ((MetricsData) x).value.equals(3)));
        // Nothing is left after the flush and empty output is skipped, so time 10 sends nothing,
        // and time 11 sends only c.
        assertTrue(feed(dump, 10).isEmpty());
        assertEquals(1, ((Collection<?>) feed(dump, 11, d("c", 1)).get(0)).size());
    }

    @Test
    void totalsAddNumbersOnlyOverallPerObjectAndPerTick() {
        Metrics total = load(Total.class);
        Metrics perObject = load(TotalPerObject.class);
        Metrics perTick = load(TotalPerTick.class);
        // The string x is not a number and is left out, while the Long 4 is added as a double.
        MetricsData[][] ticks = {{d("a", 1), d("b", 2.5), d("a", "x")}, {d("a", 4L)}, {}};
        List<Object> sums = new ArrayList<>();
        for (int t = 0; t < ticks.length; t++) {
            assertTrue(feed(total, t, ticks[t]).isEmpty());
            assertTrue(feed(perObject, t, ticks[t]).isEmpty());
            sums.addAll(feed(perTick, t, ticks[t]));
        }
        // Per tick: 1 + 2.5 = 3.5, then 4.0, then 0.0 for the empty tick.
        assertEquals(List.of(3.5, 4.0, 0.0), sums);
        assertEquals(List.of(7.5), finish(total));
        // Overall 3.5 + 4.0 = 7.5; per object, a is 1 + 4 = 5.0 and b is 2.5. Only finishing emits
        // these, while the per-tick sum emits nothing then.
        assertEquals(List.of(Map.of("a", 5.0, "b", 2.5)), finish(perObject));
        assertTrue(finish(perTick).isEmpty());
    }
}
