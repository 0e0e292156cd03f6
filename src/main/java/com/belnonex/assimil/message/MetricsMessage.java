/*
 * Named batch of values at one time, passed to Metrics.onMessage.
 */
package com.belnonex.assimil.message;

import java.util.List;

public class MetricsMessage {
    public String name;
    public List<MetricsData> data;
    public long time;

    public MetricsMessage(String name, List<MetricsData> data, long time) {
        this.name = name;
        this.data = data;
        this.time = time;
    }

    /**
     * Pairs an oid string with an untyped value; the totalling metrics add only values that are
     * Numbers.
     */
    public static class MetricsData {
        public String oid;
        public Object value;

        public MetricsData(String oid, Object value) {
            this.oid = oid;
            this.value = value;
        }
    }
}
