/*
 * Checks how a Flow parsed from JSON moves between its steps according to the result each step
 * ends with. The test flow has two steps that both ask the planner: a failure of plan branches to
 * recover, and an again result of recover branches back to plan. Each tick runs the flow against a
 * new ContextImpl that holds the given responses. What the flow sent on a tick is therefore read
 * from the context returned for that tick, and answer replies to the first planner request found
 * there.
 */
package com.belnonex.assimil.flow;

import com.belnonex.assimil.context.ContextImpl;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class FlowTest {

    static Flow flow() throws Exception {
        Flow flow = new ObjectMapper().readValue(("{'flow':{"
                + "'plan':{'simulator':'planner','payload':{'command':'plan'},'branch':{'failure':{'action':'recover'}}},"
                + "'recover':{'simulator':'planner','payload':{'command':'recover'},'branch':{'again':{'action':'plan'}}}}}").replace('\'', '"'), Flow.class);
        // The JSON supplies only the steps, so the shared FlowContext and the starting step are
        // set before the first tick.
        flow.flowContext = new FlowContext();
        flow.setCurrent("plan");
        return flow;
    }

    /** Ticks the flow with a context that holds the responses; returns what it sent to the planner. */
    static ContextImpl tick(Flow flow, Response... responses) {
        // A fixed seed keeps the context's random numbers the same on every run.
        ContextImpl context = new ContextImpl("o", 1, new Random(0));
        List.of(responses).forEach(context::addResponse);
        flow.onTick(context);
        return context;
    }

    static Response answer(ContextImpl context, String result, Map<String, Object> payload) {
        Request request = (Request) context.getOutputMessages().get("planner").get(0);
        return new Response(request.mid, "planner", "o", 2, result, payload);
    }

    @Test
    void failedPlanningTakesTheFailureBranchAndAFlowWithoutBranchEnds() throws Exception {
        Flow flow = flow();
        ContextImpl asked = tick(flow);
        tick(flow, answer(asked, "failure", Map.of("why", "closed")));
        // A failure reply ends step plan. Its payload becomes plan's output, and the failure
        // branch makes recover current.
        assertEquals("failure", flow.flowContext.getResult());
        assertEquals(Map.of("plan", Map.of("why", "closed")), flow.flowContext.getOutput());
        assertSame(flow.flow.get("recover"), flow.current);

        ContextImpl recover = tick(flow);
        assertEquals("recover", ((Request) recover.getOutputMessages().get("planner").get(0)).payload.get("command"));
        // The control sequence is one Action that saves k = 1 in the object's temp and finishes
        // with result fine, exporting k.
        tick(flow, answer(recover, "success", Map.of("controlSeq",
                "{\"type\":\"Action\",\"action\":{\"saveObjTemp\":{\"states\":{\"k\":1}},\"finish\":{\"result\":\"fine\",\"output\":[\"k\"]}}}")));
        // Receiving the plan only stores it; the Action runs on the next tick, and since recover
        // has no branch for fine, the flow ends there.
        assertFalse(flow.isFinished());
        ContextImpl last = tick(flow);
        assertTrue(flow.isFinished());
        // The final output metric holds each finished step's output under its step name.
        assertEquals(Map.of("plan", Map.of("why", "closed"), "recover", Map.of("k", 1)),
                last.getMetrics().get("output").get(0).value);
    }

    @Test
    void unparsablePlanFailsTheActionAndABranchBackPlansItAgain() throws Exception {
        Flow flow = flow();
        ContextImpl asked = tick(flow);
        // A controlSeq with an unknown node type cannot be parsed, which ends the step with result
        // failure and so takes plan's failure branch.
        tick(flow, answer(asked, "success", Map.of("controlSeq", "{\"type\":\"NoSuchNode\"}")));
        assertEquals("failure", flow.flowContext.getResult());
        assertSame(flow.flow.get("recover"), flow.current);

        ContextImpl recover = tick(flow);
        tick(flow, answer(recover, "success", Map.of("controlSeq",
                "{\"type\":\"Action\",\"action\":{\"finish\":{\"result\":\"again\"}}}")));
        // This tick runs the Action, whose result again follows recover's branch back to plan.
        tick(flow);
        assertSame(flow.flow.get("plan"), flow.current);
        // The tick after that sends plan's command to the planner again.
        assertEquals("plan", ((Request) tick(flow).getOutputMessages().get("planner").get(0)).payload.get("command"));
    }
}
