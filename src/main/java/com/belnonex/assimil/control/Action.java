/*
 * Runs its optional ActionCommand on the first tick while NotStarted, then reports Success. Later
 * ticks return the stored state without running the command again until clearStatus resets it.
 * actionFailure applies the command's failure handling, or marks the context failed when there is
 * no command.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Action extends Control {

  public ActionCommand action;

  public Action() {
  }

  public Action(ActionCommand command) {
    this();
    this.action = command;
  }

  @Override
  public State onTick(ControlContext context) {
    switch (state) {
    case NotStarted:
      actionExec(context);
      state = State.Success;
      break;
    default:
    }
    return state;
  }

  public void actionExec(ControlContext context) {
    if (action != null) {
      action.onExec(context);
    }
  }

  public void actionFailure(ControlContext context) {
    if (action != null) {
      action.onFailure(context);
    } else {
      context.setResultFailure();
    }
  }

}
