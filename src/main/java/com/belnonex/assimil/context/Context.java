/*
 * Declares what one processing step sees and can do: the step's time and object id, and the
 * inbound requests, responses, events and service messages. It also declares calls that queue
 * outbound requests, responses, subscriptions, metrics and service messages, and a random source.
 */
package com.belnonex.assimil.context;

import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.belnonex.assimil.message.ServiceMessage;

import java.util.List;
import java.util.Map;

public interface Context {
    long getCurrentTime();
    String getOid();

    List<Request> getRequests();
    List<Response> getResponses();
    List<Event> getEvents();
    List<ServiceMessage> getServiceMessages();

    // msg
    String request(String simulator, Map<String, Object> payload);
    void response(Request request, String result, Map<String, Object> payload);
    String subscribe(String simulator, String name);
    String subscribe(String simulator, String name, long throttling);
    void unsubscribe(String simulator, String name, String subscriptionId);
    void outputMetrics(String name, Object data);

    void sendService(String name, Map<String, Object> payload);
    double random();
}
