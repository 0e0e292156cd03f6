/*
 * Drives Executor directly with hand-built aligned packs and Probe objects. Probe records each
 * tick's context and runs a supplied action, so tests can subscribe, send or draw random numbers
 * at chosen times and then read what the executor routed. The first constructor argument is the
 * number of stages and the second is the seed; the last two switch on annotated metrics and state
 * reports. Each test ticks with rising times and checks the outgoing messages, the metrics or the
 * contexts handed over.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.annotation.Metrics;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.context.Context;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.OutgoingMessagePack;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.ServiceMessage;
import com.belnonex.assimil.message.Subscribe;
import com.belnonex.assimil.message.Unsubscribe;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorTest {

    /** Records what each call hands it and runs the given action in onInit and onTick. */
    static class Probe implements AssimilatedObject {
        /**
         * One context per onTick call, in order; onInit is not recorded.
         */
        final List<Context> ticks = new ArrayList<>();
        Consumer<Context> action = c -> { };
        /**
         * Returned by isActive; an inactive object is ticked only when a message names it.
         */
        boolean active = true;

        Probe with(Consumer<Context> action) {
            this.action = action;
            return this;
        }

        public void onInit(Context context) {
            action.accept(context);
        }

        public void onTick(Context context) {
            ticks.add(context);
            action.accept(context);
        }

        public boolean isActive(long time) {
            return active;
        }

        public void onFinish(Context context) {
        }
    }

    /**
     * speed is reported as metric "speed" each tick; steps is reported under "states", but only on
     * ticks where it changed.
     */
    static class Annotated extends Probe {
        @Metrics
        int speed = 7;
        @State
        int steps = 0;

        public void onTick(Context context) {
            super.onTick(context);
            context.outputMetrics("seen", 1);
            // steps grows at times 1 and 2 only, so time 3 brings no state change.
            if (context.getCurrentTime() < 3) {
                steps++;
            }
        }
    }

    static AlignedMessagePack pack(long time, Message... messages) {
        // Always continues and names no next times; the message list is mutable.
        return new AlignedMessagePack(time, new ArrayList<>(List.of(messages)), Map.of(), true);
    }

    static List<Message> to(Executor.ExecutorResult result, String simulator) {
        // An empty list when nothing went to that simulator.
        return result.outgoingMessages().getOrDefault(simulator, List.of());
    }

    @Test
    void packFromSimulatorReachesTheObjectsItNames() throws Exception {
        // The Request names simulator x, the Response has no simulator and the Event has no oid;
        // the first two are routed by oid and the event by subscription.
        String json = "{\"simulator\":\"sim\",\"time\":5,\"number\":1,\"total\":1,\"finished\":false,\"messages\":["
                + "{\"type\":\"Request\",\"mid\":\"m1\",\"simulator\":\"x\",\"time\":5,\"oid\":\"a\",\"payload\":{\"q\":1}},"
                + "{\"type\":\"Response\",\"mid\":\"m2\",\"time\":5,\"oid\":\"b\",\"result\":\"success\",\"payload\":{}},"
                + "{\"type\":\"Event\",\"mid\":\"m3\",\"time\":5,\"name\":\"clock\",\"payload\":{\"t\":5}}]}";
        IncomingMessagePack incoming = new ObjectMapper().readValue(json, IncomingMessagePack.class);
        // Sets each message's simulator to the pack's, which is why the request reads "sim" below.
        incoming.fixSimulator();

        Executor executor = new Executor(1, 0, false, false);
        Probe a = new Probe().with(c -> {
            if (c.getCurrentTime() == 0) {
                c.subscribe("sim", "clock");
            }
        });
        Probe b = new Probe();
        executor.addObject("a", a, 0);
        executor.addObject("b", b, 0);
        // init runs onInit at time 0, where a subscribes to clock on sim; that single Subscribe is
        // the only outgoing message.
        List<Message> subscribe = to(executor.init(), "sim");
        assertEquals(1, subscribe.size());
        assertTrue(new ObjectMapper().writeValueAsString(new OutgoingMessagePack("sim", 0, subscribe, 1, true))
                .contains("\"type\":\"Subscribe\""));

        executor.tick(new AlignedMessagePack(5, incoming.messages, Map.of(), true));

        Context ca = a.ticks.get(0);
        assertEquals("m1", ca.getRequests().get(0).mid);
        assertEquals("sim", ca.getRequests().get(0).simulator);
        assertEquals(1, ca.getRequests().get(0).payload.get("q"));
        assertEquals("m3", ca.getEvents().get(0).mid);
        assertTrue(ca.getResponses().isEmpty());
        // b gets the Response for its oid but not the event, since only a subscribed.
        Context cb = b.ticks.get(0);
        assertEquals("success", cb.getResponses().get(0).result);
        assertTrue(cb.getEvents().isEmpty());
        assertTrue(cb.getRequests().isEmpty());
    }

    @Test
    void subscribeAndUnsubscribeGoOutOnlyWhenTheyChangeWhatTheSimulatorSends() {
        // The throttle sent for a name is the smallest among live subscriptions, and a message
        // goes out only when that minimum changes or the last subscription goes.
        Executor executor = new Executor(1, 0, false, false);
        Map<String, String> ids = new java.util.concurrent.ConcurrentHashMap<>();
        executor.addObject("a", new Probe().with(c -> {
            if (c.getCurrentTime() == 1) ids.put("a", c.subscribe("sim", "clock", 10));
            if (c.getCurrentTime() == 3) c.unsubscribe("sim", "clock", ids.get("a"));
        }), 0);
        executor.addObject("b", new Probe().with(c -> {
            if (c.getCurrentTime() == 2) {
                ids.put("b1", c.subscribe("sim", "clock", 10));
                ids.put("b2", c.subscribe("sim", "clock", 5));
            }
            if (c.getCurrentTime() == 4) c.unsubscribe("sim", "clock", ids.get("b1"));
            if (c.getCurrentTime() == 5) c.unsubscribe("sim", "clock", ids.get("b2"));
        }), 0);

        // Time 1: a subscribes with throttle 10, so Subscribe 10 goes out.
        List<Message> t1 = to(executor.tick(pack(1)), "sim");
        assertEquals(10, ((Subscribe) t1.get(0)).throttle);
        // Time 2: b adds 10 and 5; only the new minimum 5 is sent.
        List<Message> t2 = to(executor.tick(pack(2)), "sim");
        assertEquals(1, t2.size());
        assertEquals(5, ((Subscribe) t2.get(0)).throttle);

        // Time 3 drops a's 10 and time 4 drops b's 10; 5 stays the minimum, so nothing is sent.
        assertTrue(to(executor.tick(pack(3)), "sim").isEmpty());
        assertTrue(to(executor.tick(pack(4)), "sim").isEmpty());
        // Time 5 drops the last subscription, which gives one Unsubscribe.
        List<Message> t5 = to(executor.tick(pack(5)), "sim");
        assertEquals("clock", ((Unsubscribe) t5.get(0)).name);
    }

    @Test
    void serviceMessageOfStageZeroReachesStageOneInTheSameTick() {
        Executor executor = new Executor(2, 0, false, false);
        // Stage 0 runs before stage 1 within a tick, so the service message is delivered in that
        // same tick.
        executor.addObject("sender", new Probe().with(c -> c.sendService("receiver", Map.of("k", "v"))), 0);
        Probe receiver = new Probe();
        executor.addObject("receiver", receiver, 1);
        executor.tick(pack(1));
        List<ServiceMessage> got = receiver.ticks.get(0).getServiceMessages();
        assertEquals("v", got.get(0).payload.get("k"));
    }

    @Test
    void annotatedMetricsAndStatesAreReportedOnlyWhenEnabled() {
        Executor both = new Executor(1, 0, true, true);
        both.addObject("a", new Annotated(), 0);
        var r1 = both.tick(pack(1)).metrics();
        assertEquals(7, r1.get("speed").get(0).value);
        // Ticks 1 and 2 raise steps to 1 and 2, and each is reported; tick 3 leaves it at 2 and
        // reports nothing.
        assertEquals(Map.of("steps", 1), r1.get("states").get(0).value);
        assertEquals(Map.of("steps", 2), both.tick(pack(2)).metrics().get("states").get(0).value);
        assertNull(both.tick(pack(3)).metrics().get("states"));

        Executor none = new Executor(1, 0, false, false);
        none.addObject("a", new Annotated(), 0);
        var r2 = none.tick(pack(1)).metrics();
        // With both flags off, only the explicit outputMetrics call shows up.
        assertEquals(java.util.Set.of("seen"), r2.keySet());
    }

    @Test
    void randomDrawsDependOnSeedAndOidAndGoOnFromTickToTick() {
        List<Double> draws = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Three fresh executors with seed 42: oid a twice, then b.
        for (String oid : List.of("a", "a", "b")) {
            Executor executor = new Executor(1, 42, false, false);
            executor.addObject(oid, new Probe().with(c -> draws.add(c.random())), 0);
            executor.tick(pack(1));
        }
        // The same seed and oid give the same first draw; another oid gives another.
        assertEquals(draws.get(0), draws.get(1));
        assertNotEquals(draws.get(0), draws.get(2));

        Executor executor = new Executor(1, 42, false, false);
        executor.addObject("a", new Probe().with(c -> draws.add(c.random())), 0);
        executor.tick(pack(1));
        executor.tick(pack(2));
        // draws holds a, a, b from above; index 3 is this executor's first draw and matches index
        // 0, while index 4 shows that tick 2 continues the sequence instead of restarting it.
        assertEquals(draws.get(0), draws.get(3));
        assertNotEquals(draws.get(3), draws.get(4));
    }

    @Test
    void objectWithoutMessagesRunsOnlyWhenActive() {
        Executor executor = new Executor(1, 0, false, false);
        Probe idle = new Probe();
        idle.active = false;
        executor.addObject("idle", idle, 0);
        executor.tick(pack(1));
        assertTrue(idle.ticks.isEmpty());
        // A Request addressed to oid idle gets the object ticked even though isActive is false.
        executor.tick(pack(2, new Request("m", "sim", "idle", 2, Map.of())));
        assertEquals(1, idle.ticks.size());
    }

    @Test
    void stageAtOrPastNumberOfStagesIsRefused() {
        Executor executor = new Executor(2, 0, false, false);
        // With two stages the valid stages are 0 and 1, so 2 is refused by both add methods.
        assertThrows(RuntimeException.class, () -> executor.addObject("a", new Probe(), 2));
        assertThrows(RuntimeException.class, () -> executor.addObjects(Map.of("a", new Probe()), 2));
    }

    @Test
    void failingObjectLeavesTheOthersRunning() {
        Executor executor = new Executor(1, 0, false, false);
        executor.addObject("bad", new Probe().with(c -> {
            throw new IllegalStateException("broken");
        }), 0);
        executor.addObject("good", new Probe().with(c -> c.request("sim", Map.of())), 0);
        // bad throws inside its tick, yet good's request still goes out.
        var result = executor.tick(pack(1));
        assertEquals("good", ((Request) to(result, "sim").get(0)).oid);
    }
}
