/*
 * Handles named events on each tick. It runs its command once for every event in the current
 * Context whose name matches, with that event's payload exposed, then reports Success even if
 * nothing matched. It does not check its state, so every tick scans again.
 */
package com.belnonex.assimil.control;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionEvent extends Action {
  private static final Logger logger = LoggerFactory.getLogger(ActionEvent.class);
  public String name;

  public ActionEvent() {
  }

  public ActionEvent(String name) {
    this();
    this.name = name;
  }

  public ActionEvent(String name, ActionCommand command) {
    super(command);
    this.name = name;
  }

  @Override
  public State onTick(ControlContext context) {
    logger.debug("onTick {}", name);
    context.context.getEvents().forEach(event-> {
      logger.debug("event {}", event.name);
      if (name.equals(event.name)) {
        logger.debug("payload {}", event.payload);
        context.payload = event.payload;
        actionExec(context);
        // Cleared so that later commands do not read this event's payload.
        context.payload = null;
      }
    });
    state = State.Success;
    return state;
  }
}
