/*
 * Message that subscribes to a name, with a throttle value stored as given.
 */
package com.belnonex.assimil.message;

public class Subscribe extends Message {
    public final String name;
    public final long throttle;

    /**
     * Leaves name null and sets throttle to 0.
     */
    @Deprecated
    public Subscribe() {
        this.name = null;
        this.throttle = 0L;
    }

    public Subscribe(String mid, String simulator, String name, long time, long throttle) {
        super(mid, simulator, time);
        this.name = name;
        this.throttle = throttle;
    }
}
