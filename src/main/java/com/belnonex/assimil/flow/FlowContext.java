package com.belnonex.assimil.flow;

import com.belnonex.assimil.context.Context;

import java.util.HashMap;
import java.util.Map;

/** 
 * context used for a flow execution 
 */
public class FlowContext {
    /** @param context context of a simulation */
    public Context context;
    /** @param action name of executed action */
    public String action;
    /** @param payload params to make plan */
    public Map<String, Object> payload;

    /** @param result result from simulator object */
    public String result;

    /** @param outputs output data of each action, keyed by action name */
    public Map<String, Object> outputs = new HashMap<String, Object>();

    /**
     * set the result message
     * @param result name of the result message
     */
    public void setResult(String result) {
        // The value is kept until overwritten, so a later action with no result of its own can
        // reuse it for branching.
        this.result = result;
    }

    /**
     * set the result as failure
     */
    public void setResultFailure() {
        // The string "failure" is the branch key used when planning fails.
        result = "failure";
    }

    /**
     * get the result message
     * @return name of the result message
     */
    public String getResult() {
        return result;
    }

    /**
     * update the output map
     * @param output output message
     */
    public void setOutput(Map<String, Object> output) {
        // Output is keyed by the current action name, so a re-run of the same action replaces its
        // earlier output.
        outputs.put(action, output);
    }

    /**
     * get the output
     * @return Map of the output message
     */
    public Map<String, Object> getOutput() {
        // Returns the live map of outputs for all actions, not a copy.
        return outputs;
    }
}
