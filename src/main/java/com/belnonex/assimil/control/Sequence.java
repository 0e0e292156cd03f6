/*
 * Runs its children one after another, ticking only the current one and moving on when it
 * succeeds.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class Sequence extends Control {

  public List<Control> list = new ArrayList<>();
  @JsonIgnore
  public int currentPos = 0;

  public Sequence() {
    state = State.NotStarted;
  }

  @Override
  public State onTick(ControlContext context) {
    state = exec(context);
    return state;
  }

  private State exec(ControlContext context) {
    if (currentPos >= list.size()) {
      return State.Success;
    }

    // execute current control in sequence
    Control ctrl = list.get(currentPos);
    State childState = ctrl.onTick(context);
    if (childState == State.Running) {
      return State.Running;
    }
    if (childState == State.Success) {
      // continue with the next control in the same tick
      currentPos++;
      // With [A, B, C], where A succeeds at once and B is Running, one tick runs A and B and
      // returns Running at position 1.
      return exec(context);
    }
    // Failure is returned without advancing, so later ticks tick the failed child again.
    return childState;
  }

  @Override
  public void clearStatus() {
    state = State.NotStarted;
    currentPos = 0;
    clearChildStatus();
  }

  public void clearChildStatus() {
    list.stream().forEach(ctrl -> ctrl.clearStatus());
  }

  public void add(Control ctrl) {
    list.add(ctrl);
  }
}
