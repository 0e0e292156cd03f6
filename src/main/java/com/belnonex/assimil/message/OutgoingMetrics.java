/*
 * Serializable named metrics output with a time and untyped data.
 */
package com.belnonex.assimil.message;

import java.io.Serializable;

public class OutgoingMetrics implements Serializable {
    public String name;
    public long time;
    public Object data;
    public OutgoingMetrics(String name, long time, Object data) {
        this.name = name;
        this.time = time;
        this.data = data;
    }

    /**
     * Variant that adds a finished flag.
     */
    public static class FinalOutgoingMetrics extends OutgoingMetrics {
        public boolean finished;
        public FinalOutgoingMetrics() {
            // Name and data are null, time is -1, and finished is always true.
            super(null, -1, null);
            this.finished = true;
        }
    }
}
