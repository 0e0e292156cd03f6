/*
 * Lifecycle of a metrics plugin, which sends its results to the given consumer. ThrottleDump and
 * TotalPerObject create their maps in onInit, so it must run before onMessage.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.message.MetricsMessage;

import java.util.function.Consumer;

public interface Metrics {
    void onInit();
    void onMessage(MetricsMessage msg, Consumer<Object> out);
    void onFinish(Consumer<Object> out);
}
