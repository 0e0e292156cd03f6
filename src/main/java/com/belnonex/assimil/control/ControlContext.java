/*
 * Carries the data shared by all nodes of one control tree: the current Context, temporary values
 * that persist across steps, states collected per step, subscription ids, the payload being
 * handled, and the final result and outputs. Commands write through the setters here, and While,
 * Condition and ActionRequest read back from it.
 */
package com.belnonex.assimil.control;

import com.belnonex.assimil.context.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlContext {
    private static final Logger logger = LoggerFactory.getLogger(ControlContext.class);
    public Context context;
    public boolean breakFlag = false;
    /**
     * Kept across setContext calls, unlike states.
     */
    public Map<String, Object> temporary = new HashMap<>();
    public Map<String, String> subscriptionIds = new HashMap<>();
    /**
     * Set only while a command handles an event or a response, and null otherwise.
     */
    public Map<String, Object> payload;
    public Map<String, Object> states = new HashMap<>();
    public boolean updateFlag = false;
    public Map<String, Object> outputs = new HashMap<>();
    public String result;

    public void setContext(Context context) {
        // Starts a new step: states and the update flag are reset, so isUpdated and getStates
        // describe only what was set since this call.
        this.context = context;
        updateFlag = false;
        states.clear();
    }

    public void setState(String key, String payloadKey) {
        // Copies the payload value stored under payloadKey. With no payload or no such key nothing
        // changes and the update flag is not raised.
        if (payload != null && payload.containsKey(payloadKey)) {
            Object value = payload.get(payloadKey);
            states.put(key, value);
            updateFlag = true;
        }
    }

    public void setState(String key, Object value) {
        states.put(key, value);
        updateFlag = true;
    }

    public Map<String, Object> getStates() {
        return states;
    }

    public boolean isUpdated() {
        return updateFlag;
    }

    public void setTemp(String key, String payloadKey) {
        if (payload != null && payload.containsKey(payloadKey)) {
            Object value = payload.get(payloadKey);
            temporary.put(key, value);
        }
    }

    public void setTemp(String key, Object value) {
        temporary.put(key, value);
    }

    public Map<String, Object> getTemp() {
        return temporary;
    }

    /**
     * A missing key or a non-numeric value gives defaultValue.
     */
    public long getFromPayload(String key, long defaultValue) {
        if (payload != null && payload.containsKey(key)) {
            Object value = payload.get(key);
            if (value instanceof Number) {
                return ((Number)value).longValue();
            }
        }
        return defaultValue;
    }
    public double getFromPayload(String key, double defaultValue) {
        if (payload != null && payload.containsKey(key)) {
            Object value = payload.get(key);
            if (value instanceof Number) {
                return ((Number)value).doubleValue();
            }
        }
        return defaultValue;
    }

    public void setTemp(String key, long value) {
        temporary.put(key, value);
    }

    public long getTemp(String key, long defaultValue) {
        if (temporary.containsKey(key)) {
            // Stored values must be Numbers; a stored Double is truncated here, so 2.7 reads as 2.
            return ((Number)temporary.get(key)).longValue();
        }
        return defaultValue;
    }
    public void setTemp(String key, double value) {
        temporary.put(key, value);
    }

    public double getTemp(String key, double defaultValue) {
        if (temporary.containsKey(key)) {
            return ((Number)temporary.get(key)).doubleValue();
        }
        return defaultValue;
    }

    public void setOutput(List<String> output) {
        logger.debug("setOutput: {}", output);
        // Only keys present in the temporary values are copied; the others are skipped.
        if (output == null) {
            return;
        }
        output.stream().forEach(key->{
            if (temporary.containsKey(key)) {
                logger.debug("setOutput: key {}", key);
                outputs.put(key, temporary.get(key));
            }
        });
    }

    public Map<String, Object> getOutput() {
        return outputs;
    }
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * The whole current payload is copied into outputs alongside the failure result.
     */
    public void setResultFailure() {
        logger.debug("setResultFailure: payload is {}", payload);
        this.result = "failure";
        outputs.putAll(payload);
    }

    public String getResult() {
        return result;
    }

    public boolean isFinished() {
        // Any result, including "failure", ends the run.
        if (result != null) return true;
        return false;
    }
}
