package com.belnonex.assimil.flow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belnonex.assimil.control.Control;
import com.belnonex.assimil.control.ControlContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class Action
 * Action is a node in Flow which has Control to make a change to environment
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Action {
    private static final Logger logger = LoggerFactory.getLogger(Action.class);

    /** mapper used to build the Control from the planned control sequence */
    private final ObjectMapper mapper =
        new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    /** @param simulator simulator requested for control planning */
    public String simulator;
    /** @param payload payload for the request for control planning */
    public Map<String, Object> payload;
    /** state of the Action */
    public enum State {
        NotStarted, Planning, Running, Finished;
    }
    /**
     * State is runtime only and kept out of JSON, so a deserialized Action always begins as
     * NotStarted.
     */
    @JsonIgnore
    public State state = State.NotStarted;

    private String mid;
    private Control control;
    private ControlContext controlContext;

    /**
     * @class Branch
     * the simulator name and the payload for the next action
     */
    public static class Branch {
        /** action name */
        public String action;
        /** payload for the action */
        public Map<String, String> payload;
    }
    /** @param branch branch from this Action to another */
    public Map<String, Branch> branch;

    /**
     * Creates the branch map lazily; a second call with the same result replaces the earlier
     * target action.
     */
    public void setBranch(String result, String action) {
        if (branch == null) {
            branch = new HashMap<String, Branch>();
        }

        Branch b = new Branch();
        b.action = action;
        branch.put(result, b);
    }

    /**
     * class for parsing a response for a control planning
     */
    public static class PlanResponse {
        /** control sequence making the result of planning */
        public String controlSeq;
    }
    /**
     * an event generated every step of the simulation
     * @param context context of the flow
     */
    public void onTick(FlowContext context) {
        // if the state of the Action is NotStarted, request a control planning
        switch (this.state) {
        case NotStarted:
            // The returned mid identifies the planning response among all responses of later
            // ticks.
            mid = context.context.request(simulator, payload);
            this.state = State.Planning;
            break;
        case Planning:
            // if the state of the Action is Planning, wait for a planning result
            context.context.getResponses().stream().forEach(response -> {
                    // Responses for other mids are ignored, so the Action stays in Planning until
                    // its own one arrives.
                    if (mid.equals(response.mid)) {
                        if ("success".equals(response.result)) {
                            // Parsing happens before the state change so that control and
                            // controlContext are set for the Running case.
                            try {
                                PlanResponse planRes = response.payloadAs(PlanResponse.class);
                                logger.debug("ControlSeq: {}", planRes.controlSeq);
                                // compile the planning result
                                control = mapper.readValue(planRes.controlSeq, Control.class);
                                // prepare the control context to enable the execution of the Control
                                controlContext = new ControlContext();
                                // start controllage
                                this.state = State.Running;
                            } catch (Exception e) {
                                logger.error("exception: {}", e);
                                // a plan that cannot be compiled finishes the Action as a failure
                                context.setResultFailure();
                                this.state = State.Finished;
                            }
                        } else {
                            logger.debug("Planning failure: {}, {}", context.action, response.payload);
                            logger.debug("FlowContext: {}", context.getOutput());
                            // failed to get a planning result, finish the Action
                            // by setting the result as failure
                            context.setResultFailure();
                            // make the output including the received response
                            context.setOutput(response.payload);
                            // finish the Action
                            this.state = State.Finished;
                        }
                    }
                });
            break;
        case Running:
            // now the state is Running, diverge to Control execution
            controlContext.setContext(context.context);
            control.onTick(controlContext);
            // if the control context is updated, publish the context information
            if (controlContext.isUpdated()) {
                // publish the data of the context on the environment 
                context.context.outputMetrics("states", new HashMap<String, Object>(controlContext.getStates()));
                logger.debug("states: {}", controlContext.getStates());
            }
            // if the control is finished, finish the Action
            if (controlContext.isFinished()) {
                // Result and output are taken only once the control has finished; Flow reads this
                // result to pick the next action.
                context.setResult(controlContext.getResult());
                context.setOutput(controlContext.getOutput());
                logger.debug("output: {}", controlContext.getOutput());
                this.state = State.Finished;
            }
            break;
        }
    }

    /**
     * check if this Action's state is Finished or not
     * @return boolean indicating if this Action is finished
     */
    public boolean isFinished() {
        if (state == State.Finished) {
            return true;
        }
        return false;
    }

    /**
     * get branch name according to the result from this Action
     * @param result result from the Action
     * @return name of a branch selected from the result
     */
    public String getBranch(String result) {
        if (branch != null && branch.get(result) != null) {
            return branch.get(result).action;
        }
        return null;
    }
}
