/*
 * Drives a Person through an Executor one tick at a time and checks the messages and metrics it
 * produces. The helpers build a person whose flow provider is the simulator "provider", wrap each
 * tick's messages in an AlignedMessagePack, pick the first Request queued for a simulator, and
 * answer it with a success Response. One test runs a flow from fetching it to publishing its
 * output. One checks the time window in which a person is enabled. One checks that requests from
 * simulators are relayed and that their responses go back to the sender.
 */
package com.belnonex.assimil.example;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.Executor;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PersonTest {

    static Person person(String timestamp) {
        Person person = new Person();
        person.timestamp = timestamp;
        person.flowProvider = "provider";
        person.property = Map.of("oid", "p");
        return person;
    }

    static Executor.ExecutorResult tick(Executor executor, long time, Message... messages) {
        // The messages go into an ArrayList rather than staying in the List.of, which could not be
        // changed afterwards.
        return executor.tick(new AlignedMessagePack(time, new ArrayList<>(List.of(messages)), Map.of(), true));
    }

    static Request sent(Executor.ExecutorResult result, String simulator) {
        // Takes the first message queued for the simulator and casts it, so a tick that sent
        // nothing there fails the test with an exception rather than an assertion.
        return (Request) result.outgoingMessages().get(simulator).get(0);
    }

    static Response answer(Request request, long time, Map<String, Object> payload) {
        // Reuses the request's mid, simulator and oid so that the reply answers that exact
        // request.
        return new Response(request.mid, request.simulator, request.oid, time, "success", payload);
    }

    @Test
    void personRunsItsFlowToTheEndAndPublishesTheOutput() {
        Executor executor = new Executor(1, 0, false, false);
        executor.addObject("p", person(null), 0);
        executor.init();
        // On the first tick the person asks its flow provider for a flow, sending its property
        // map.
        Request get = sent(tick(executor, 1), "provider");
        assertEquals(Map.of("command", "get", "property", Map.of("oid", "p")), get.payload);

        String flow = "{'flow':{'a':{'simulator':'planner','payload':{'command':'plan'}}}}".replace('\'', '"');
        // The reply carrying the flow, with step a as the start, draws no second request to the
        // provider.
        assertNull(tick(executor, 2, answer(get, 2, Map.of("flow", flow, "start", "a"))).outgoingMessages().get("provider"));
        // Step a's request goes out a tick after the flow arrives, to the simulator that the step
        // names.
        Request plan = sent(tick(executor, 3), "planner");
        // Subscribes to clock on env, then loops until a clock event whose action stores t in temp
        // and seen in states, finishes with result done exporting t, and breaks out of the loop.
        String control = ("{'type':'Sequence','list':[{'type':'Subscribe','simulator':'env','nameList':['clock']},"
                + "{'type':'While','list':[{'type':'Event','name':'clock','action':{'saveTemp':{'states':{'t':'time'}},"
                + "'save':{'states':{'seen':'time'}},'finish':{'result':'done','output':['t']},'break':{}}}]}]}").replace('\'', '"');
        tick(executor, 4, answer(plan, 4, Map.of("controlSeq", control)));
        // The plan arrives at tick 4, and its first node, the Subscribe, is sent at tick 5.
        assertEquals("clock", ((com.belnonex.assimil.message.Subscribe) tick(executor, 5).outgoingMessages().get("env").get(0)).name);

        var done = tick(executor, 6, new Event("e", "env", "clock", 6, Map.of("time", 6)));
        // The event at time 6 yields seen = 6 in states and, under the step name a, the exported
        // temp value t = 6 in output.
        assertEquals(Map.of("seen", 6), done.metrics().get("states").get(0).value);
        assertEquals(Map.of("a", Map.of("t", 6)), done.metrics().get("output").get(0).value);
        // Once the flow has finished, a further clock event produces no metrics.
        assertTrue(tick(executor, 7, new Event("e", "env", "clock", 7, Map.of("time", 7))).metrics().isEmpty());
    }

    @Test
    void personIsEnabledFromStartTimeToMaxSteps() {
        Config config = new Config();
        config.assimil = new Config.AssimilConfig();
        config.assimil.aligner = new Config.AlignerConfig(new HashMap<>());
        config.assimil.aligner.put("maxSteps", 100);
        // With only maxSteps 100 set, 00:01:40 is 100 seconds after midnight and still enabled,
        // while 00:01:41 is one second too late.
        assertTrue(person("00:01:40").isEnabled(config));
        assertFalse(person("00:01:41").isEnabled(config));
        config.assimil.aligner.put("startTime", 8);
        // Setting startTime to 8 moves the window to 08:00:00 through 08:01:40, and a null
        // timestamp is not enabled.
        assertTrue(person("08:00:00").isEnabled(config));
        assertFalse(person("07:59:59").isEnabled(config));
        assertFalse(person("08:01:41").isEnabled(config));
        assertFalse(person(null).isEnabled(config));
    }

    @Test
    void personForwardsRequestsOfSimulatorsAndRoutesTheResponsesBack() {
        Executor executor = new Executor(1, 0, false, false);
        executor.addObject("p", person("23:00:00"), 0);
        Request incoming = new Request("m1", "s1", "p", 1, Map.of("simulator", "s2", "payload", Map.of("q", 1)));
        // A request addressed to the person with simulator s2 in its payload is relayed to s2,
        // carrying only the inner payload.
        Request forwarded = sent(tick(executor, 1, incoming), "s2");
        assertEquals(Map.of("q", 1), forwarded.payload);
        // The reply from s2 goes back to the original sender s1 under the original mid m1, with
        // s2's payload and result.
        Response back = (Response) tick(executor, 2, answer(forwarded, 2, Map.of("a", 2))).outgoingMessages().get("s1").get(0);
        assertEquals("m1", back.mid);
        assertEquals(Map.of("a", 2), back.payload);
        assertEquals("success", back.result);
    }
}
