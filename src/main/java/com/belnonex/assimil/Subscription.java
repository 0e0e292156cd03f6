/*
 * Immutable description of one subscription: simulator, oid, name, an id and a throttle value. The
 * private constructor leaves every reference field null and throttle zero.
 */
package com.belnonex.assimil;

import java.util.UUID;

public class Subscription {
  public final String simulator;
  public final String oid;
  public final String name;
  public final String subscriptionId;
  public final long throttle;

  private Subscription() {
    simulator = null;
    oid = null;
    name = null;
    subscriptionId = null;
    throttle = 0L;
  }

  public Subscription(
      String simulator, String oid, String name, String subscriptionId, long throttle) {
    this.simulator = simulator;
    this.oid = oid;
    this.name = name;
    this.subscriptionId = subscriptionId;
    this.throttle = throttle;
  }

  public Subscription(String simulator, String oid, String name, long throttle) {
    this.simulator = simulator;
    this.oid = oid;
    this.name = name;
    // A fresh random UUID each time, so two subscriptions built from equal arguments get different
    // ids.
    this.subscriptionId = UUID.randomUUID().toString();
    this.throttle = throttle;
  }
}
