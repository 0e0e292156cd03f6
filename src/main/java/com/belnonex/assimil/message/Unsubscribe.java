/*
 * Message that cancels a subscription by name.
 */
package com.belnonex.assimil.message;

public class Unsubscribe extends Message {
    public final String name;

    /**
     * Leaves name null.
     */
    @Deprecated
    public Unsubscribe() {
        this.name = null;
    }

    public Unsubscribe(String mid, String simulator, String name, long time) {
        super(mid, simulator, time);
        this.name = name;
    }
}
