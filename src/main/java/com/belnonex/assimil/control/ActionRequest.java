/*
 * Sends a request to a simulator on its first tick, then waits tick after tick for the Response
 * carrying the returned message id. A success result runs its command; any other result runs its
 * failure handling.
 */
package com.belnonex.assimil.control;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionRequest extends Action {
  private static final Logger logger = LoggerFactory.getLogger(ActionRequest.class);

  public String simulator;

  public Map<String, Object> payload;

  /**
   * Message id of the request that was sent; set on the NotStarted tick and matched against
   * response mids while Running.
   */
  private String mid;

  public ActionRequest() {
  }

  public ActionRequest(String simulator, Map<String, Object> payload) {
    this();
    this.simulator = simulator;
    this.payload = payload;
  }

  @Override
  public State onTick(ControlContext context) {
    switch (state) {
      case NotStarted:
        // replace payload value in a copy, so a repeated request replaces again
        Map<String, Object> payload = new HashMap<>(this.payload);
        for (Map.Entry<String, Object> e : payload.entrySet()) {
          Object v = e.getValue();
          // "$" prefix is special replacement
          if (v instanceof String str && str.startsWith("$")) {
            String name = str.substring(1);
            // States are looked up before temporary values. With payload {amount: "$total"} and
            // temp total = 5, the value 5 is sent; a name found in neither is sent as the literal
            // string.
            if (context.getStates().containsKey(name)) {
              e.setValue(context.getStates().get(name));
            } else if (context.getTemp().containsKey(name)) {
              e.setValue(context.getTemp().get(name));
            }
          }
        }
        // execute request
        mid = context.context.request(simulator, payload);
        // state switched
        state = State.Running;
        break;
      case Running:
        // Responses are read from the Context current at this tick; with no matching mid the state
        // stays Running.
        context.context.getResponses().stream().forEach(response -> {
          if (mid.equals(response.mid)) {
            context.payload = response.payload;
            if ("success".equals(response.result)) {
              actionExec(context);
              state = State.Success;
            } else {
              logger.debug("failure!!!!: {}, {}", simulator, response.payload);
              actionFailure(context);
              state = State.Failure;
            }
            context.payload = null;
          }
        });
        break;
      default:
    }
    return state;
  }

}
