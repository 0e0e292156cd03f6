/*
 * Event message with a name and a map payload. It can convert itself or its payload to another
 * type through a Jackson mapper that ignores properties the target type lacks.
 */
package com.belnonex.assimil.message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class Event extends Message {

    /**
     * Shared by every Event and built lazily by as or payloadAs on first use.
     */
    public static ObjectMapper mapper;

    public final String name;
    public final Map<String, Object> payload;

    /**
     * Leaves name and payload null.
     */
    @Deprecated
    public Event() {
        this.name = null;
        this.payload = null;
    }

    public Event(String mid, String simulator, String name, long time, Map<String, Object> payload) {
        super(mid, simulator, time);
        this.name = name;
        this.payload = payload;
    }

    public <T> T as(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        // Converts the whole event, not only the payload; any property the target class does not
        // declare is dropped instead of raising an error.
        return mapper.convertValue(this, cls);
    }

    public <T> T payloadAs(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper.convertValue(payload, cls);
    }
}
