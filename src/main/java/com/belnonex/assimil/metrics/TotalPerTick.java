/*
 * Emits, for every message, the sum of its numeric values, keeping no state between messages.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.message.MetricsMessage;

import java.util.function.Consumer;

public class TotalPerTick implements Metrics {

    @Override
    public void onInit() {

    }

    @Override
    public void onMessage(MetricsMessage msg, Consumer<Object> out) {
        double sum = 0;
        for (MetricsMessage.MetricsData output : msg.data) {
            if (output.value instanceof Number) {
                // Non-numeric values are skipped.
                sum += ((Number) output.value).doubleValue();
            }
        }
        // Emits even when nothing was added, so a message with no numeric values yields 0.0.
        out.accept(sum);
    }

    @Override
    public void onFinish(Consumer<Object> out) {

    }
}
