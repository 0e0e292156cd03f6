/*
 * Repeats its Sequence body like a do-while: the condition is tested only after the body
 * completes, so the body always runs at least once.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class While extends Sequence {
  public Condition condition;

  public While() {
  }

  @Override
  public State onTick(ControlContext context) {
    super.onTick(context);
    if (this.state == State.Success) {
      if (context.breakFlag) {
        context.breakFlag = false;
      } else {
        // With a null condition the loop repeats until a break command sets the flag.
        if (condition == null || condition.match(context)) {
          clearStatus();
          this.state = State.Running;
        }
      }
    }
    return this.state;
  }

}
