/*
 * Base of every message exchanged with simulators: Jackson reads the JSON "type" property to pick
 * one of five subclasses, and each message carries its id, the simulator name and a time.
 */
package com.belnonex.assimil.message;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * A message between Assimil and a simulator. The JSON "type" value names its kind, e.g. "Request".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = Request.class, name = "Request"),
    @JsonSubTypes.Type(value = Response.class, name = "Response"),
    @JsonSubTypes.Type(value = Event.class, name = "Event"),
    @JsonSubTypes.Type(value = Subscribe.class, name = "Subscribe"),
    @JsonSubTypes.Type(value = Unsubscribe.class, name = "Unsubscribe")
})
public abstract class Message implements Serializable {
    public String mid;
    public String simulator;
    public long time;

    // Left empty so the fields can be filled after construction, as Jackson does when reading.
    public Message() {
    }

    public Message(String mid, String simulator, long time) {
        this.mid = mid;
        this.simulator = simulator;
        this.time = time;
    }
}
