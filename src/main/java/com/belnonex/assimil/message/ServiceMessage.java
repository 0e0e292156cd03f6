/*
 * Message for an oid with a time and a map payload that does not extend Message, so it has no mid
 * or simulator. It can convert itself or its payload through a lazily built Jackson mapper.
 */
package com.belnonex.assimil.message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class ServiceMessage {

    /**
     * Own static mapper, separate from the one in each Message subclass.
     */
    public static ObjectMapper mapper;

    public final String oid;
    public final long time;
    public final Map<String, Object> payload;

    /**
     * Sets time to 0 and leaves oid and payload null.
     */
    @Deprecated
    public ServiceMessage() {
        this.oid = null;
        this.time = 0;
        this.payload = null;
    }

    public ServiceMessage(String oid, long time, Map<String, Object> payload) {
        this.oid = oid;
        this.time = time;
        this.payload = payload;
    }

    public <T> T as(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        // Maps oid, time and payload into cls and ignores any unknown properties.
        return mapper.convertValue(this, cls);
    }

    public <T> T payloadAs(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper.convertValue(payload, cls);
    }
}
