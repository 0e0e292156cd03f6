/*
 * Response message for an oid, with a result string and a map payload. Either the whole response
 * or only its payload can be converted to another type through a lazily created Jackson mapper.
 */
package com.belnonex.assimil.message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class Response extends Message {

    /**
     * Static and shared by every Response; created on the first call to as or payloadAs.
     */
    public static ObjectMapper mapper;

    public final String oid;
    public final String result;
    public final Map<String, Object> payload;

    /**
     * Leaves oid, result and payload null.
     */
    @Deprecated
    public Response() {
        this.oid = null;
        this.result = null;
        this.payload = null;
    }

    public Response(String mid, String simulator, String oid, long time, String result, Map<String, Object> payload) {
        super(mid, simulator, time);
        this.oid = oid;
        this.result = result;
        this.payload = payload;
    }

    public <T> T as(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        // Converts the response itself, result and payload included, into cls and drops unknown
        // properties.
        return mapper.convertValue(this, cls);
    }

    public <T> T payloadAs(Class<T> cls) {
        if (mapper == null) {
            mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        // Converts only the payload map; a null payload yields null.
        return mapper.convertValue(payload, cls);
    }
}
