/*
 * Subscribes on its first tick to every listed name at one simulator and records each returned id
 * in ControlContext.subscriptionIds under its name, so a later ActionUnsubscribe can find it; a
 * repeated name keeps the last id.
 */
package com.belnonex.assimil.control;

import java.util.List;

public class ActionSubscribe extends Action {
  public String simulator;
  public List<String> nameList;

  public ActionSubscribe() {
  }

  public ActionSubscribe(String simulator, List<String> nameList) {
    this.simulator = simulator;
    this.nameList = nameList;
  }

  @Override
  public State onTick(ControlContext context) {
    switch (state) {
    case NotStarted:
      nameList.stream().forEach(name -> {
        String subscriptionId = context.context.subscribe(simulator, name);
        context.subscriptionIds.put(name, subscriptionId);
      });
      state = State.Success;
      break;
    default:
    }
    return state;
  }
}
