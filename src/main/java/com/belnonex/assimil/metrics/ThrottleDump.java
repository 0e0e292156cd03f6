/*
 * Buffers the latest entry per oid and emits the buffer as a batch once throttle time units have
 * passed since the last emit. A new buffer is started after each emit, so only changes since then
 * are carried.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.message.MetricsMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class ThrottleDump implements Metrics {

    @Parameter
    long throttle = 0;

    @Parameter
    boolean ignoreEmpty = false;

    @State
    long previousSendTime = 0;

    @State
    Map<String, Object> objectData;

    @Override
    public void onInit() {
        objectData = new HashMap<>();
    }

    @Override
    public void onMessage(MetricsMessage msg, Consumer<Object> out) {
        // A later entry for the same oid replaces an earlier one, so only the most recent value
        // per object is emitted.
        msg.data.forEach(e -> objectData.put(e.oid, e));
        // The buffer is always filled before this check, so entries from throttled messages are
        // included in the next batch.
        if (msg.time - previousSendTime >= throttle && (objectData.size() > 0 || !ignoreEmpty)) {
            out.accept(objectData.values());
            // Replaced rather than cleared, so the values collection handed to the consumer is not
            // emptied afterwards.
            objectData = new HashMap<>();
            previousSendTime = msg.time;
        }
    }

    @Override
    public void onFinish(Consumer<Object> out) {
        // nothing to do
    }
}
