/*
 * Checks controls built from JSON, where single quotes are swapped for double quotes before
 * Jackson reads them. Each tick gives the control a fresh ContextImpl holding that tick's
 * responses and events, while the ControlContext carries temp values, results, output and flags
 * from tick to tick. Requests go out on one tick and are answered on a later one by a Response
 * with the same mid, so a request control stays Running in between.
 */
package com.belnonex.assimil.control;

import com.belnonex.assimil.context.ContextImpl;
import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class ControlTest {
    static final ObjectMapper mapper = new ObjectMapper();

    static Control tree(String json) throws Exception {
        return mapper.readValue(json.replace('\'', '"'), Control.class);
    }

    static ActionCommand command(String json) throws Exception {
        return mapper.readValue(json.replace('\'', '"'), ActionCommand.class);
    }

    /** Ticks the control with a fresh context holding the given messages; returns that context. */
    static ContextImpl tick(Control control, ControlContext cc, Object... received) {
        // A new context per tick means states set on an earlier context do not carry over.
        ContextImpl context = new ContextImpl("o", 1, new Random(0));
        for (Object m : received) {
            if (m instanceof Response r) context.addResponse(r);
            if (m instanceof Event e) context.addEvent(e);
        }
        cc.setContext(context);
        control.onTick(cc);
        return context;
    }

    static Request sent(ContextImpl context, String simulator) {
        // The first message sent to that simulator in this context.
        return (Request) context.getOutputMessages().get(simulator).get(0);
    }

    static Response answer(Request request, String result, Map<String, Object> payload) {
        return new Response(request.mid, request.simulator, request.oid, 2, result, payload);
    }

    @Test
    void sequenceAdvancesWithinATickAndStopsOnFailure() throws Exception {
        // The first action saves temp a=1, which the request payload's $a then reads; the third
        // action must never run.
        Control seq = tree("{'type':'Sequence','list':[{'type':'Action','action':{'saveObjTemp':{'states':{'a':1}}}},"
                + "{'type':'Request','simulator':'s','payload':{'x':'$a'},'action':{'failure':{'result':'no','output':['a']}}},"
                + "{'type':'Action','action':{'saveObjTemp':{'states':{'after':1}}}}]}");
        ControlContext cc = new ControlContext();
        Request request = sent(tick(seq, cc), "s");
        // $a became the number 1 saved by the first action in the same tick.
        assertEquals(Map.of("x", 1), request.payload);
        assertEquals(Control.State.Running, seq.state);
        // "busy" is not success, so the failure action sets result no with output taken from temp
        // a, and the sequence stops before its third child.
        tick(seq, cc, answer(request, "busy", Map.of()));
        assertEquals(Control.State.Failure, seq.state);
        assertEquals("no", cc.getResult());
        assertEquals(Map.of("a", 1), cc.getOutput());
        assertFalse(cc.getTemp().containsKey("after"));
    }

    @Test
    void requestReplacesNamesFromStatesBeforeTempAndAgainWhenRepeated() throws Exception {
        // $n is looked up in states first, then in temp, and $unknown matches neither so it stays
        // as written. On success, save copies payload key a into state got; zz is absent, so none
        // is not saved.
        ActionRequest request = (ActionRequest) tree("{'type':'Request','simulator':'s',"
                + "'payload':{'a':'$n','b':'$unknown','c':'plain'},'action':{'save':{'states':{'got':'a','none':'zz'}}}}");
        ControlContext cc = new ControlContext();
        cc.setTemp("n", (Object) "temp");
        ContextImpl context = new ContextImpl("o", 1, new Random(0));
        cc.setContext(context);
        cc.setState("n", (Object) "state");
        request.onTick(cc);
        Request first = sent(context, "s");
        // The state value wins over the temp value for n.
        assertEquals(Map.of("a", "state", "b", "$unknown", "c", "plain"), first.payload);

        tick(request, cc, answer(first, "success", Map.of("a", 5)));
        assertEquals(Control.State.Success, request.state);
        // Only got is present: the fresh context from tick holds no n, and missing payload keys
        // save nothing.
        assertEquals(Map.of("got", 5), cc.getStates());
        assertTrue(cc.isUpdated());

        request.clearStatus();
        // After clearStatus the request sends again; this tick's fresh context has no state n, so
        // the temp value is used.
        assertEquals("temp", sent(tick(request, cc), "s").payload.get("a"));

        request.clearStatus();
        Request third = sent(tick(request, cc), "s");
        tick(request, cc, answer(third, "failure", Map.of("why", "x")));
        assertEquals(Control.State.Failure, request.state);
        // With no failure action, the result is the response's and the output is its payload.
        assertEquals("failure", cc.getResult());
        assertEquals("x", cc.getOutput().get("why"));
    }

    @Test
    void parallelSucceedsOnceEveryChildHasAndFailsWithAChild() throws Exception {
        String twoRequests = "{'type':'Parallel','list':[{'type':'Request','simulator':'s1','payload':{}},"
                + "{'type':'Request','simulator':'s2','payload':{}}]}";
        Control par = tree(twoRequests);
        ControlContext cc = new ControlContext();
        ContextImpl first = tick(par, cc);
        // Both requests went out on the first tick; answering s1 alone leaves the parallel
        // Running.
        tick(par, cc, answer(sent(first, "s1"), "success", Map.of()));
        assertEquals(Control.State.Running, par.state);
        tick(par, cc, answer(sent(first, "s2"), "success", Map.of()));
        assertEquals(Control.State.Success, par.state);

        Control failing = tree(twoRequests);
        ContextImpl asked = tick(failing, cc);
        // One failed child fails the whole parallel, without waiting for s2.
        tick(failing, cc, answer(sent(asked, "s1"), "failure", Map.of()));
        assertEquals(Control.State.Failure, failing.state);
    }

    @Test
    void whileRepeatsOneRoundATickUntilItsConditionFailsOrABreak() throws Exception {
        // The body adds 1 to temp i, and one round runs per tick.
        Control loop = tree("{'type':'While','condition':{'lessThan':{'variable':'i','value':3}},"
                + "'list':[{'type':'Action','action':{'add':{'variable':'i','value':1}}}]}");
        ControlContext cc = new ControlContext();
        tick(loop, cc);
        tick(loop, cc);
        assertEquals(Control.State.Running, loop.state);
        tick(loop, cc);
        // The third round raises i to 3, i < 3 no longer holds, and the loop succeeds.
        assertEquals(Control.State.Success, loop.state);
        assertEquals(3L, cc.getTemp().get("i"));

        Control forever = tree("{'type':'While','list':[{'type':'Event','name':'stop','action':{'break':{}}}]}");
        ControlContext bc = new ControlContext();
        // An event with another name leaves the loop running.
        tick(forever, bc, new Event("e", "s", "other", 1, Map.of()));
        assertEquals(Control.State.Running, forever.state);
        tick(forever, bc, new Event("e", "s", "stop", 1, Map.of()));
        // break ends the loop with Success, and the flag is reset afterwards.
        assertEquals(Control.State.Success, forever.state);
        assertFalse(bc.breakFlag);
    }

    @Test
    void conditionsCompareTempNumbers() throws Exception {
        ControlContext cc = new ControlContext();
        cc.setTemp("v", 5L);
        // A missing variable compares false, and an empty condition matches nothing.
        Map<String, Boolean> cases = Map.of("{'lessThan':{'variable':'v','value':6}}", true,
                "{'lessThan':{'variable':'v','value':5}}", false,
                "{'moreThan':{'variable':'v','value':4}}", true,
                "{'moreThan':{'variable':'missing','value':0}}", false,
                "{'equalTo':{'variable':'v','value':5}}", true,
                "{}", false);
        for (var c : cases.entrySet()) {
            assertEquals(c.getValue(), mapper.readValue(c.getKey().replace('\'', '"'), Condition.class).match(cc), c.getKey());
        }
    }

    @Test
    void eventActionRunsForEachMatchingEventWithItsPayload() throws Exception {
        Control event = tree("{'type':'Event','name':'clock','action':{'addPayload':{'variable':'t','key':'time'}}}");
        ControlContext cc = new ControlContext();
        // The action runs for each clock event: 2 + 3 = 5, while the other event's 10 is ignored.
        tick(event, cc, new Event("1", "s", "clock", 1, Map.of("time", 2)),
                new Event("2", "s", "other", 1, Map.of("time", 10)), new Event("3", "s", "clock", 1, Map.of("time", 3)));
        assertEquals(5L, cc.getTemp().get("t"));
        // The payload is cleared once the event actions are done.
        assertNull(cc.payload);
        assertEquals(Control.State.Success, event.state);
    }

    @Test
    void commandsSaveAndAddByTheNumberRules() throws Exception {
        ControlContext cc = new ControlContext();
        cc.setContext(new ContextImpl("o", 1, new Random(0)));
        cc.payload = Map.of("p", 2.7, "s", "text", "n", 4);
        // save and saveTemp take values from the payload by key, skipping keys it lacks, while
        // saveObj and saveObjTemp store the given value itself. add and addDouble read temp by
        // key, here tp saved by the same command, while the payload variants read the payload.
        command("{'save':{'states':{'fromPayload':'s','absent':'zz'}},'saveObj':{'states':{'literal':'s'}},"
                + "'saveTemp':{'states':{'tp':'p'}},'saveObjTemp':{'states':{'tl':3}},"
                + "'add':{'variable':'long','key':'tp'},'addDouble':{'variable':'double','key':'tp'},"
                + "'addPayload':{'variable':'pl','key':'p'},'addDoublePayload':{'variable':'pd','key':'p'}}").onExec(cc);
        assertEquals(Map.of("fromPayload", "text", "literal", "s"), cc.getStates());
        assertEquals(2.7, cc.getTemp().get("tp"));
        assertEquals(3, cc.getTemp().get("tl"));
        // 2.7 is truncated to 2 for the long adds and kept as 2.7 for the double adds.
        assertEquals(2L, cc.getTemp().get("long"));
        assertEquals(2.7, cc.getTemp().get("double"));
        assertEquals(2L, cc.getTemp().get("pl"));
        assertEquals(2.7, cc.getTemp().get("pd"));

        command("{'add':{'variable':'long','value':3},'addDouble':{'variable':'double','value':0.3},"
                + "'addPayload':{'variable':'pl','key':'s'}}").onExec(cc);
        // A value is added directly: 2 + 3 = 5, and 2.7 + 0.3 = 3.0 within rounding.
        assertEquals(5L, cc.getTemp().get("long"));
        assertEquals(3.0, (double) cc.getTemp().get("double"), 1e-9);
        // s holds text, so adding it leaves pl at 2.
        assertEquals(2L, cc.getTemp().get("pl"));
        // getFromPayload returns the default for a missing key and gives 4 back as a long.
        assertEquals(7L, cc.getFromPayload("missing", 7L));
        assertEquals(4L, cc.getFromPayload("n", 0L));

        command("{'finish':{'result':'done','output':['tl','nothing']},'break':{}}").onExec(cc);
        assertTrue(cc.isFinished());
        assertTrue(cc.breakFlag);
        // Output keeps only keys present in temp; the key named nothing is absent there and left
        // out.
        assertEquals(Map.of("tl", 3), cc.getOutput());
    }
}
