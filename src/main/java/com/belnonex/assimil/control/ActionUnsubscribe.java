/*
 * Cancels on its first tick the subscriptions recorded in ControlContext.subscriptionIds for the
 * listed names. Each id is removed as it is used, so names never subscribed, or already
 * unsubscribed, are skipped without sending anything.
 */
package com.belnonex.assimil.control;

import java.util.List;

public class ActionUnsubscribe extends Action {
  public String simulator;
  public List<String> nameList;

  public ActionUnsubscribe() {
  }

  public ActionUnsubscribe(String simulator, List<String> nameList) {
    this.simulator = simulator;
    this.nameList = nameList;
  }

  @Override
  public State onTick(ControlContext context) {
    switch (state) {
    case NotStarted:
      nameList.stream().forEach(name -> {
        String subscriptionId = context.subscriptionIds.remove(name);
        if (subscriptionId != null) {
          context.context.unsubscribe(simulator, name, subscriptionId);
        }
      });
      state = State.Success;
      break;
    default:
    }
    return state;
  }
}
