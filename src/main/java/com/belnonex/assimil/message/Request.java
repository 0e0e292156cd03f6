/*
 * Request message aimed at an oid, carrying a map payload that can be converted to a typed object.
 */
package com.belnonex.assimil.message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class Request extends Message {

    /**
     * Separate from the mappers in Event and Response; payloadAs creates it on first use.
     */
    public static ObjectMapper mapper;

    public final String oid;
    public final Map<String, Object> payload;

    @Deprecated
    public Request() {
        this.oid = null;
        this.payload = null;
    }

    public Request(String mid, String simulator, String oid, long time, Map<String, Object> payload) {
        super(mid, simulator, time);
        this.oid = oid;
        this.payload = payload;
    }

    public <T> T payloadAs(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        // Converts only the payload map; keys the target class lacks are ignored, not errors.
        return mapper.convertValue(payload, cls);
    }
}
