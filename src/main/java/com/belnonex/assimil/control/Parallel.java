/*
 * Ticks all of its children on every tick and combines their states. Any Failure fails it, any
 * unfinished child keeps it Running, and it succeeds only when every child reports Success.
 */
package com.belnonex.assimil.control;

import java.util.ArrayList;
import java.util.List;

public class Parallel extends Control {

  public List<Control> list = new ArrayList<>();

  public Parallel() {
    state = State.NotStarted;
  }

  @Override
  public State onTick(ControlContext context) {
    state = exec(context);
    return state;
  }

  private State exec(ControlContext context) {
    // Success is final. After a Failure, or while Running, all children are ticked again,
    // including ones that already finished.
    if (state == State.Success) {
      return state;
    }

    // A failed child fails the Parallel; otherwise it runs until every child has succeeded.
    State s = State.Success;
    for (Control ctrl : list) {
      State childState = ctrl.onTick(context);
      if (childState == State.Failure) {
        s = State.Failure;
      } else if (childState != State.Success && s != State.Failure) {
        s = State.Running;
      }
    }
    state = s;
    return state;
  }

  @Override
  public void clearStatus() {
    state = State.NotStarted;
    clearChildStatus();
  }

  public void clearChildStatus() {
    list.stream().forEach(ctrl -> ctrl.clearStatus());
  }

  public void add(Control ctrl) {
    list.add(ctrl);
  }

}
