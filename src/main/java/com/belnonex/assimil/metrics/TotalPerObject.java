/*
 * Keeps a running numeric total for each oid across all messages and emits the whole map at
 * finish.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.message.MetricsMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class TotalPerObject implements Metrics {

    @State
    private Map<String, Double> sum;

    @Override
    public void onInit() {
        sum = new HashMap<>();
    }

    @Override
    public void onMessage(MetricsMessage msg, Consumer<Object> out) {
        for (MetricsMessage.MetricsData output : msg.data) {
            if (output.value instanceof Number) {
                double d = ((Number) output.value).doubleValue();
                // The first value for an oid starts its total. For example, values 2 and 3.5 for
                // the same oid give 5.5.
                sum.compute(output.oid, (oid, acc) -> acc == null ? d : acc + d);
            }
        }
    }

    @Override
    public void onFinish(Consumer<Object> out) {
        // Hands over the live map itself, not a copy.
        out.accept(sum);
    }
}
