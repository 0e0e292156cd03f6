/*
 * Describes the effects an action has on a ControlContext as optional parts filled from JSON. The
 * parts save persistent states or temporary values, finish with a result and outputs, set the
 * break flag, or add numbers into temporary values. onExec runs every part that is present, and
 * onFailure runs the failure part or falls back to a plain failure result.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionCommand {
  private static final Logger logger = LoggerFactory.getLogger(ActionCommand.class);

  public static class SaveCommand {
    public Map<String,String> states;
    /**
     * Each entry maps a state key to a payload key. Because the value is a String, the setState
     * overload that copies from the current payload is chosen, and keys absent from the payload
     * are skipped.
     */
    public void exec(ControlContext context) {
      states.entrySet().stream().forEach(e-> context.setState(e.getKey(), e.getValue()));
    }
  }

  public static class SaveObjectCommand {
    public Map<String,Object> states;
    /**
     * With Object values the other setState overload is chosen, so the value itself is stored
     * rather than looked up in the payload.
     */
    public void exec(ControlContext context) {
      states.entrySet().stream().forEach(e-> context.setState(e.getKey(), e.getValue()));
    }
  }

  public static class SaveTempCommand {
    public Map<String,String> states;
    /**
     * Like SaveCommand but writes temporary values: a String value names the payload key to copy
     * from.
     */
    public void exec(ControlContext context) {
      states.entrySet().stream().forEach(e-> context.setTemp(e.getKey(), e.getValue()));
    }
  }

  public static class SaveObjectTempCommand {
    public Map<String,Object> states;
    public void exec(ControlContext context) {
      // The given values are stored as temporary values directly.
      states.entrySet().stream().forEach(e-> context.setTemp(e.getKey(), e.getValue()));
    }
  }

  public static class FinishCommand {
    public String result;
    public List<String> output;
    public void exec(ControlContext context) {
      // Any non-null result makes ControlContext.isFinished true; the listed outputs are copied
      // from temporary values.
      context.setResult(result);
      context.setOutput(output);
    }
  }

  public static class BreakCommand {
    public String dummy;
    public void exec(ControlContext context) {
      // Only raises the flag; a While tests it and clears it after its body next completes.
      context.breakFlag = true;
    }
  }

  public static class AddCommand {
    public String variable;
    public String key;
    public long value;

    public void exec(ControlContext context) {
      // With key set, the temporary value under key is added; otherwise the literal value is
      // added. Missing keys count as 0, so with count unset and value 3, count becomes 3, and a
      // second run makes it 6.
      if (key != null) {
        context.setTemp(variable, context.getTemp(variable, 0L) + context.getTemp(key, 0L));
      } else {
        context.setTemp(variable, context.getTemp(variable, 0L) + value);
      }
    }
  }
  public static class AddDoubleCommand {
    public String variable;
    public String key;
    public double value;

    public void exec(ControlContext context) {
      if (key != null) {
        context.setTemp(variable, context.getTemp(variable, 0.0) + context.getTemp(key, 0.0));
      } else {
        context.setTemp(variable, context.getTemp(variable, 0.0) + value);
      }
    }
  }

  public static class AddPayloadCommand {
    public String variable;
    public String key;

    public void exec(ControlContext context) {
      // Adds the number at key in the current payload; a missing or non-numeric entry adds 0.
      context.setTemp(variable, context.getTemp(variable, 0L) + context.getFromPayload(key, 0L));
    }
  }
  public static class AddDoublePayloadCommand {
    public String variable;
    public String key;

    public void exec(ControlContext context) {
      context.setTemp(variable, context.getTemp(variable, 0.0) + context.getFromPayload(key, 0.0));
    }
  }

  public static class FailureCommand {
    public String result;
    public List<String> output;
    public void exec(ControlContext context) {
      logger.debug("FailureCommand exec: {}, {}", result, output);
      context.setResult(result);
      context.setOutput(output);
    }
  }

  public SaveCommand save;
  public SaveObjectCommand saveObj;
  public SaveTempCommand saveTemp;
  public SaveObjectTempCommand saveObjTemp;
  public FinishCommand finish;
  @JsonProperty("break")
  public BreakCommand breakCommand;
  public AddCommand add;
  public AddDoubleCommand addDouble;
  public AddPayloadCommand addPayload;
  public AddDoublePayloadCommand addDoublePayload;

  public FailureCommand failure;

  /**
   * Parts run in this fixed order whatever the JSON order. Finish therefore copies outputs before
   * any add part runs, so an action with both reports temporary values as they were before the
   * addition.
   */
  public void onExec(ControlContext context) {
    if (save != null) {
      logger.debug("save");
      save.exec(context);
    }
    if (saveObj != null) {
      logger.debug("saveObj");
      saveObj.exec(context);
    }
    if (saveTemp != null) {
      logger.debug("saveTemp");
      saveTemp.exec(context);
    }
    if (saveObjTemp != null) {
      logger.debug("saveObjTemp");
      saveObjTemp.exec(context);
    }
    if (finish != null) {
      logger.debug("finish");
      finish.exec(context);
    }
    if (breakCommand != null) {
      logger.debug("break");
      breakCommand.exec(context);
    }
    if (add != null) {
      logger.debug("add");
      add.exec(context);
    }
    if (addDouble != null) {
      logger.debug("addDouble");
      addDouble.exec(context);
    }
    if (addPayload != null) {
      logger.debug("addPayload");
      addPayload.exec(context);
    }
    if (addDoublePayload != null) {
      logger.debug("addDoublePayload");
      addDoublePayload.exec(context);
    }
  }

  public void onFailure(ControlContext context) {
    if (failure != null) {
      logger.debug("failure");
      failure.exec(context);
    } else {
      logger.debug("failure without failure command");
      context.setResultFailure();
    }
  }
}
