/*
 * Forwards each message's data list unchanged. Sends are rate-limited by time: a message is sent
 * only when at least throttle time units have passed since the last send. Empty lists can
 * optionally be skipped.
 */
package com.belnonex.assimil.metrics;

import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.message.MetricsMessage;

import java.util.function.Consumer;

public class Pass implements Metrics {

    @Parameter
    long throttle = 0;

    @Parameter
    boolean ignoreEmpty = false;

    /**
     * Time of the last forwarded message; starting at 0 means the first message must have time >=
     * throttle.
     */
    @State
    long previousSendTime = 0;

    @Override
    public void onInit() {
        // nothing to do
    }

    @Override
    public void onMessage(MetricsMessage msg, Consumer<Object> out) {
        // With throttle 10 and a last send at 0, a message at time 5 is dropped and one at time 12
        // is sent, moving the last send to 12. Dropped messages are not kept.
        if (msg.time - previousSendTime >= throttle && (msg.data.size() > 0 || !ignoreEmpty)) {
            out.accept(msg.data);
            previousSendTime = msg.time;
        }
    }

    @Override
    public void onFinish(Consumer<Object> out) {
        // nothing to do
    }
}
