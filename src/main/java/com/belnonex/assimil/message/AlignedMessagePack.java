/*
 * Serializable bundle of messages for one time value, with a map from string keys to next times
 * and a flag for whether more follow.
 */
package com.belnonex.assimil.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AlignedMessagePack implements Serializable {
    public long time;
    public List<Message> messages;
    public Map<String, Long> nextTime;
    public boolean hasNext;

    public AlignedMessagePack(long time, List<Message> messages, Map<String, Long> nextTime, boolean hasNext) {
        this.time = time;
        this.messages = messages;
        this.nextTime = nextTime;
        this.hasNext = hasNext;
    }
}
