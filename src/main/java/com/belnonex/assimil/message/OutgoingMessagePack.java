/*
 * Serializable outbound batch of messages for one simulator at one time. It carries a single next
 * time, a flag for whether more follow, and a part number out of a total.
 */
package com.belnonex.assimil.message;

import java.io.Serializable;
import java.util.List;

public class OutgoingMessagePack implements Serializable {
    public String simulator;
    public long time;
    public List<Message> messages;
    public long nextTime;
    public boolean hasNext;
    public int number;
    public int total;

    /**
     * Sets both number and total to 1.
     */
    public OutgoingMessagePack(String simulator, long time, List<Message> messages, long nextTime, boolean hasNext) {
        this.simulator = simulator;
        this.time = time;
        this.messages = messages;
        this.nextTime = nextTime;
        this.hasNext = hasNext;
        this.number = 1;
        this.total = 1;
    }

    /**
     * Takes number and total as given, without checking that number is within total.
     */
    public OutgoingMessagePack(String simulator, long time, List<Message> messages, long nextTime, boolean hasNext, int number, int total) {
        this.simulator = simulator;
        this.time = time;
        this.messages = messages;
        this.nextTime = nextTime;
        this.hasNext = hasNext;
        this.number = number;
        this.total = total;
    }
}
