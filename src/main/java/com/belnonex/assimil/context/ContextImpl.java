/*
 * Holds one step's inbound messages and collects its outbound effects for the object named by oid,
 * at a fixed time. Every collection starts null and is created on first access through its getter,
 * so all the add and output methods go through the getters. Inbound lists are filled by
 * addRequest, addResponse, addEvent, setReceivedServiceMessages or merge. The Context calls record
 * outbound messages per simulator, subscriptions, unsubscriptions, metrics and service messages,
 * and isChanged reports whether any outbound collection was created.
 */
package com.belnonex.assimil.context;

import com.belnonex.assimil.Subscription;
import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.MetricsMessage;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.belnonex.assimil.message.ServiceMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class ContextImpl implements Context {
    private final String oid;
    private final long time;
    private List<Request> requestMessages;
    private List<Response> responseMessages;
    private List<Event> eventMessages;
    private List<ServiceMessage> serviceMessagesReceived;
    /**
     * serviceMessagesToSend, metrics, outputMessages, subscriptions and unsubscriptions are the
     * outbound collections that isChanged tests for null.
     */
    private List<ServiceMessage> serviceMessagesToSend;
    private Map<String, List<MetricsMessage.MetricsData>> metrics;
    /**
     * Outbound requests and responses, grouped by the simulator they are addressed to.
     */
    private Map<String, List<Message>> outputMessages;
    private List<Subscription> subscriptions;
    private List<Subscription> unsubscriptions;
    private final Random randomizer;

    public ContextImpl(String oid, long time, Random randomizer) {
        this.oid = oid;
        this.time = time;
        this.randomizer = randomizer;
    }

    public List<Request> getRequests() {
        if (requestMessages == null) {
            requestMessages = new ArrayList<>();
        }
        return requestMessages;
    }

    public List<Response> getResponses() {
        if (responseMessages == null) {
            responseMessages = new ArrayList<>();
        }
        return responseMessages;
    }

    public List<Event> getEvents() {
        if (eventMessages == null) {
            eventMessages = new ArrayList<>();
        }
        return eventMessages;
    }

    public List<ServiceMessage> getServiceMessages() {
        if (serviceMessagesReceived == null) {
            serviceMessagesReceived = new ArrayList<>();
        }
        return serviceMessagesReceived;
    }

    public List<ServiceMessage> getServiceMessagesToSend() {
        if (serviceMessagesToSend == null) {
            serviceMessagesToSend = new ArrayList<>();
        }
        return serviceMessagesToSend;
    }

    public Map<String, List<Message>> getOutputMessages() {
        if (outputMessages == null) {
            outputMessages = new HashMap<>();
        }
        return outputMessages;
    }

    public List<Subscription> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        return subscriptions;
    }

    public List<Subscription> getUnsubscriptions() {
        if (unsubscriptions == null) {
            unsubscriptions = new ArrayList<>();
        }
        return unsubscriptions;
    }

    public Map<String, List<MetricsMessage.MetricsData>> getMetrics() {
        if (metrics == null) {
            metrics = new HashMap<>();
        }
        return metrics;
    }



    public void addRequest(Request request) {
        getRequests().add(request);
    }

    public void addResponse(Response response) {
        getResponses().add(response);
    }

    public void addEvent(Event event) {
        getEvents().add(event);
    }

    /**
     * Appends to the received list rather than replacing it, so calling this twice keeps both
     * batches.
     */
    public void setReceivedServiceMessages(List<ServiceMessage> messages) {
        getServiceMessages().addAll(messages);
    }

    /**
     * Copies only the inbound requests, responses and events of ctx; its service messages and its
     * outbound collections are not copied.
     */
    public void merge(ContextImpl ctx) {
        getRequests().addAll(ctx.getRequests());
        getResponses().addAll(ctx.getResponses());
        getEvents().addAll(ctx.getEvents());
    }

    public long getCurrentTime() {
        return time;
    }

    public String getOid() {
        return oid;
    }

    @Override
    public String request(String simulator, Map<String, Object> payload) {
        // A fresh random UUID is the message id; it is returned so the caller can match the later
        // Response whose mid equals it.
        String mid = UUID.randomUUID().toString();
        // computeIfAbsent creates a simulator's list on its first message, so several requests to
        // one simulator in a step share one list, in call order.
        getOutputMessages().computeIfAbsent(simulator, k -> new ArrayList<>()).add(
                new Request(mid, simulator, oid, time, payload)
        );
        return mid;
    }

    @Override
    public void response(Request request, String result, Map<String, Object> payload) {
        // The reply reuses the request's mid and is filed under the request's simulator field,
        // which is how ActionRequest pairs a Response with the request it sent.
        getOutputMessages().computeIfAbsent(request.simulator, k -> new ArrayList<>()).add(
                new Response(request.mid, request.simulator, oid, time, result, payload)
        );
    }

    @Override
    public String subscribe(String simulator, String name) {
        // Throttling 0 is passed when none is given; the returned id comes from the new
        // Subscription and is what unsubscribe later needs.
        Subscription s = new Subscription(simulator, oid, name, 0L);
        getSubscriptions().add(s);
        return s.subscriptionId;
    }

    @Override
    public String subscribe(String simulator, String name, long throttling) {
        Subscription s = new Subscription(simulator, oid, name, throttling);
        getSubscriptions().add(s);
        return s.subscriptionId;
    }

    @Override
    public void unsubscribe(String simulator, String name, String subscriptionId) {
        // Only queues a Subscription carrying the given id, with throttling 0; nothing is removed
        // from the subscriptions list here.
        getUnsubscriptions().add(new Subscription(simulator, oid, name, subscriptionId, 0L));
    }

    @Override
    public void outputMetrics(String name, Object value) {
        // Values are grouped by metric name and each is tagged with this context's oid, so two
        // calls with the name "speed" give one list of two entries.
        List<MetricsMessage.MetricsData> list = getMetrics().computeIfAbsent(name, k -> new ArrayList<>());
        list.add(new MetricsMessage.MetricsData(oid, value));
    }

    @Override
    public void sendService(String name, Map<String, Object> payload) {
        // Stamped with this context's fixed time, not the wall clock.
        getServiceMessagesToSend().add(new ServiceMessage(name, time, payload));
    }

    @Override
    public double random() {
        return randomizer.nextDouble();
    }

    public boolean isChanged() {
        // Only the outbound collections count, and only whether they exist: calling getMetrics()
        // or getOutputMessages() with nothing added already makes this true, while inbound
        // messages never do.
        return serviceMessagesToSend != null || metrics != null || outputMessages != null || subscriptions != null || unsubscriptions != null;
    }

}
