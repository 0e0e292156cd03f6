package com.belnonex.assimil.flow;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belnonex.assimil.context.Context;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * definition of an activity on the trip agent 
 */
public class Flow {
    private static final Logger logger = LoggerFactory.getLogger(Flow.class);

    /** @param flow Action nodes by name */
    public Map<String, Action> flow = new HashMap<String, Action>();
    /** @param current currently active Action node */
    @JsonIgnore
    public Action current;
    /** @param flowContext context of the flow execution */
    @JsonIgnore
    public FlowContext flowContext;

    /**
     * set an action for a name
     * @param name name of the action
     * @param a Action object
     */
    public void setAction(String name, Action a) {
        flow.put(name, a);
    }

    /**
     * set current action by name
     * @param name name of the action
     */
    public void setCurrent(String name) {
        // The action name is stored before the lookup, so outputs are keyed by this name even when
        // no action has that name.
        flowContext.action = name;
        // An unknown name leaves current null, which ends the flow at the next check.
        current = flow.get(name);
        // An action reached again, e.g. by a retry loop, is planned and run anew.
        if (current != null) {
            current.state = Action.State.NotStarted;
        }
    }

    /**
     * an event generated every step of the simulation
     * @param context context of the simulation
     */
    public void onTick(Context context) {
        // A null current means the flow has ended; ticks after that do nothing.
        if (current == null) return;

        // Context is refreshed every tick because the action reads requests and responses through
        // it.
        flowContext.context = context;
        current.onTick(flowContext);
        if (current.isFinished()) {
            // current Action has finished
            // traverse in the flow graph
            String name = current.getBranch(flowContext.getResult());
            if (name != null) {
                logger.debug("branch: {}", name);
                // set the next Action as current Action
                setCurrent(name);
            } else {
                // there is no next Action
                context.outputMetrics("output", flowContext.getOutput());
                // no current Action
                current = null;
            }
        }
    }

    /**
     * check if this Flow is finished
     * @return boolean indicating if this Flow is finished
     */
    public boolean isFinished() {
        if (current == null) return true;
        return false;
    }
}
