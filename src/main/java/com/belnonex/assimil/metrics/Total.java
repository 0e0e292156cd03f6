/*
 * Adds up every numeric value across all messages and emits one total when finished.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.message.MetricsMessage;

import java.util.function.Consumer;

public class Total implements Metrics {

    @State
    double sum = 0;

    @Override
    public void onInit() {
        // nothing to do
    }

    @Override
    public void onMessage(MetricsMessage msg, Consumer<Object> out) {
        for (MetricsMessage.MetricsData data : msg.data) {
            // Values that are not Numbers, null included, are skipped.
            if (data.value instanceof Number) {
                this.sum += ((Number) data.value).doubleValue();
            }
        }
    }

    @Override
    public void onFinish(Consumer<Object> out) {
        // Emits 0.0 if no numeric value was ever seen.
        out.accept(sum);
    }
}
