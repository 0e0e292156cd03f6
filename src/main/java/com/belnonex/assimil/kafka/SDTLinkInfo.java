package com.belnonex.assimil.kafka;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;

/**
 * @class SDTLinkInfo
 * a container of SDT information 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SDTLinkInfo {
    // string identifier of the gateway
    public String gateway;
    // name of the topic used for the communication between SDT and backend
    public String topic;
    // parameter of Kafka cluster
    public HashMap<String, String> kafka;
    // boolean indicating that if the backend is ready
    public boolean ready;
}
