/*
 * Serializable inbound batch of messages from one simulator at one time, numbered as part 1 of 1
 * unless set otherwise.
 */
package com.belnonex.assimil.message;

import java.io.Serializable;
import java.util.List;

public class IncomingMessagePack implements Serializable {
    public String simulator;
    public long time;
    public List<Message> messages;
    public boolean finished = false;
    public int number = 1;
    public int total = 1;

    public void fixSimulator() {
        // Overwrites every message's simulator with this pack's value; messages must not be null.
        messages.forEach(m -> m.simulator = simulator);
    }
}
