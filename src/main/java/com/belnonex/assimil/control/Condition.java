/*
 * Tests a While loop's repeat by comparing one temporary long value with a constant.
 */
package com.belnonex.assimil.control;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Condition {
  public Expression lessThan;
  public Expression moreThan;
  public Expression equalTo;

  public static class Expression {
    public String variable;
    public long value;
  }

  public void setLessThan(String variable, long value) {
    lessThan = new Expression();
    lessThan.variable = variable;
    lessThan.value = value;
  }

  public boolean match(ControlContext context) {
    // Only the first present expression is tested, in the order lessThan, moreThan, equalTo. A
    // missing variable reads as 0, so lessThan count 3 holds while count is unset; with no
    // expression present the result is false.
    if (lessThan != null) {
      return context.getTemp(lessThan.variable, 0L) < lessThan.value;
    }
    if (moreThan != null) {
      return context.getTemp(moreThan.variable, 0L) > moreThan.value;
    }
    if (equalTo != null) {
      return context.getTemp(equalTo.variable, 0L) == equalTo.value;
    }
    return false;
  }
}
