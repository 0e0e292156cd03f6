/*
 * Base of the behaviour tree that drives the actions: each node is ticked repeatedly and reports
 * NotStarted, Running, Success or Failure. In JSON the "type" property names the node class, while
 * the state exists only at runtime and is never serialized.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Sequence.class, name = "Sequence"),
    @JsonSubTypes.Type(value = Parallel.class, name = "Parallel"),
    @JsonSubTypes.Type(value = While.class, name = "While"),
    @JsonSubTypes.Type(value = ActionRequest.class, name = "Request"),
    @JsonSubTypes.Type(value = ActionSubscribe.class, name = "Subscribe"),
    @JsonSubTypes.Type(value = ActionUnsubscribe.class, name = "Unsubscribe"),
    @JsonSubTypes.Type(value = ActionEvent.class, name = "Event"),
    @JsonSubTypes.Type(value = Action.class, name = "Action")
})
public abstract class Control {
  public static enum State {NotStarted, Running, Success, Failure}

  @JsonIgnore
  public State state = State.NotStarted;

  // The base node does nothing and reports its current state.
  public State onTick(ControlContext context) {
    return state;
  }

  public void clearStatus() {
    state = State.NotStarted;
  }
}
