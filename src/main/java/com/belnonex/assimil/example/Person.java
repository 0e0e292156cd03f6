package com.belnonex.assimil.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belnonex.assimil.AssimilatedObject;
import com.belnonex.assimil.Config;
import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.Property;
import com.belnonex.assimil.context.Context;
import com.belnonex.assimil.flow.Flow;
import com.belnonex.assimil.flow.FlowContext;
import com.belnonex.assimil.message.Request;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * person, whose action, demographics, and moving is basically controlled in 
 * the simulation backend
 */
public class Person implements AssimilatedObject {
    private static final Logger logger = LoggerFactory.getLogger(Person.class);

    @Parameter
    String timestamp = null;
    @Parameter
    String flowProvider = null;
    @Property
    Map<String, String> property;

    /** agent status */
    public enum AgentState {
        NotStarted, FlowMaking, Active, Finished, Failed;
    }
    private AgentState currentState = AgentState.NotStarted;
    /** activity specification made from the FlowMaker */
    private Flow flow;
    private String flowMid;

    private final ObjectMapper mapper =
        new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    
    private long appearanceTime = 0;

    /**
     * decide whether the simulator object starts working based on parameters 
     * in the configuration file
     * @param config Config information for the object
     * @return indicate whether this simulator object is enabled
     */
    @Override
    public boolean isEnabled(Config config) {
        // appearanceTime stays 0 when no timestamp is given, so such a person appears at local
        // second 0. A timestamp like "08:30:00" gives 30600 seconds of the day; an unparseable one
        // throws from here.
        if (timestamp != null) {
            appearanceTime = LocalTime.parse(timestamp, DateTimeFormatter.ISO_LOCAL_TIME)
                .toSecondOfDay();
        }
        Object startTime = config.assimil.aligner.getOrDefault("startTime", null);
        if (startTime instanceof Number) {
            long startTimeLong = ((Number)startTime).longValue();
            // startTime is read as hours, so a start of 8 subtracts 28800; with a timestamp of
            // 08:30:00 the local appearance time becomes 1800. A person timed before the start is
            // disabled.
            appearanceTime -= (startTimeLong * 60 * 60); // make local second from global second
            if (appearanceTime < 0) return false;
        }

        Object maxSteps = config.assimil.aligner.getOrDefault("maxSteps", null);
        if (maxSteps instanceof Number) {
            int maxStepsInt = ((Number)maxSteps).intValue();
            // maxSteps is compared directly with seconds, so a step is treated as one second here;
            // a person appearing after the last step is never enabled.
            if (maxStepsInt < appearanceTime) return false;
        }
        return true;
    }

    /**
     * an event generated immediately after this object is enabled
     * @param ctx context of the trip simulator
     */
    @Override
    public void onInit(Context ctx) {
        logger.debug("property: {}", property);
    }

    /**
     * @class RequestPayload
     * the requests from trip agent will be delivered to a simulator
     */
    public static class RequestPayload {
        public String simulator;
        /** the request message */
        public Map<String, Object> payload;
    }
    /**
     * Maps the mid of each forwarded message to the request it came from, so the matching response
     * can be routed back; entries leave only when a response with that mid arrives.
     */
    private Map<String, Request> requests = new HashMap<>();

    private void requestProxy(Context ctx) {
        // outgoing requests; forward requests to a target simulator
        ctx.getRequests().stream().forEach(request -> {
                logger.debug("received request: oid: {}, simulator: {}", 
                             request.oid, request.simulator);
                RequestPayload payload = request.payloadAs(RequestPayload.class);
                // The mid returned for the forwarded message becomes the key used to match its
                // response below.
                String mid = ctx.request(payload.simulator, payload.payload);
                requests.put(mid, request);
            });
                
        ctx.getResponses().stream().forEach(response -> {
                // outgoing responses
                Request request = requests.remove(response.mid);
                if (request != null) {
                    ctx.response(request, response.result, response.payload);
                }
            });
    }

    /**
     * @class FlowResponse
     * the response message for the activity planner, from which we can
     * take information of the flow on which the trip agent acts
     */
    public static class FlowResponse {
        /** json-format Flow object */
        public String flow;
        /** the start action of the flow */
        public String start;
    }

    /**
     * an event generated every step of the simulation time
     * @param ctx context of the simulator
     */
    @Override
    public void onTick(Context ctx) {
        // proxy of requests and responses between other simulators, e.g., activity planner
        requestProxy(ctx);

        // Finished and Failed have no case, so after either state the person does nothing more
        // than proxy requests.
        switch (currentState) {
        case NotStarted:
            // simulator appears on appearanceTime
            if (ctx.getCurrentTime() > appearanceTime) {
                // request activity planner to make a flow
                flowMid = ctx.request(flowProvider, 
                                      Map.of("command", "get",
                                             "property", property));
                // Moving to FlowMaking ensures the flow request is sent only once.
                currentState = AgentState.FlowMaking;
            }
            break;

        case FlowMaking:
            // receive flow make response from activity planner
            ctx.getResponses().stream().forEach(response -> {
                    // Only the response carrying the flow request's mid is handled; all others are
                    // ignored in this state.
                    if (flowMid.equals(response.mid)) {
                        // response for flow make 
                        if ("success".equals(response.result)) {
                            try {
                                FlowResponse flowRes = response.payloadAs(FlowResponse.class);
                                logger.debug("Flow: {}", flowRes.flow);
                                // generate the flow according to the received flow spec
                                flow = mapper.readValue(flowRes.flow, Flow.class);
                                // The context must exist before setCurrent, which writes the
                                // action name into it.
                                flow.flowContext = new FlowContext();
                                // start from the first action node
                                flow.setCurrent(flowRes.start);
                                currentState = AgentState.Active;
                            } catch (Exception e) {
                                logger.error("exception: {}", e);
                                // Any failure to parse or build the flow leaves the person in
                                // Failed for good, with no retry.
                                currentState = AgentState.Failed;
                            }
                        } else {
                            logger.error("flow making failed");
                            currentState = AgentState.Failed;
                        }
                    }
                });
            break;

        case Active:
            // flow is Active, trip agent embody the activities in the flow
            flow.onTick(ctx);
            // if the flow is finished, change the state
            if (flow.isFinished()) {
                // Dropping the flow after completion frees it; the Active case is not reached
                // again because the state changes together.
                flow = null;
                currentState = AgentState.Finished;
            }
            break;
        }
    }

    /**
     * an event generated immediately before this object is disabled
     * @param ctx context of the simulator
     */
    @Override
    public void onFinish(Context ctx) {
    }
}
