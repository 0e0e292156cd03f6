/*
 * Runs AssimilatedObjects that are grouped into ordered stages through three phases: init, tick
 * and finish. In each phase, every stage builds per-oid contexts from incoming messages and from
 * the service messages of earlier stages, then runs that stage's objects in parallel. It then
 * folds their output messages, service messages and metrics into totals that build up across
 * stages. Subscribe and unsubscribe requests update subscription tables that persist between
 * calls, and these tables decide which oids receive each Event. Messages passed to
 * receivedMessages wait in shared contexts until the next tick consumes and clears them, and a
 * per-oid Random map keeps draws reproducible for a given seed.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.annotation.Metrics;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.context.ContextImpl;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.MetricsMessage;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.belnonex.assimil.message.ServiceMessage;
import com.belnonex.assimil.message.Subscribe;
import com.belnonex.assimil.message.Unsubscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the AssimilatedObjects to be executed and the logic to execute them.
 *
 */
public class Executor {

    private static final Logger logger = LoggerFactory.getLogger(Executor.class);

    /**
     * Result of the Executor execution.
     *
     * {@code outgoingMessages} : messages to send
     * {@code metrics} : metrics values when used in annotations
     */
    public static record ExecutorResult(Map<String, List<Message>> outgoingMessages,
            Map<String, List<MetricsMessage.MetricsData>> metrics) {
    }

    /**
     * Upper bound for stage indexes; addObject and addObjects reject any stage equal to or above
     * it.
     */
    private final int numberOfStages;
    /**
     * List index is the stage number, and every phase walks the list from index 0 upward, so lower
     * stages always run first.
     */
    private final List<Map<String, AssimilatedObject>> objectStages;
    /**
     * Contexts built from received messages, keyed by oid; receivedMessages may replace the map
     * and tick clears it after use, which is why it is not final.
     */
    private Map<String, ContextImpl> contexts;
    /**
     * Nested by simulator, then event name, then oid, ending in that oid's subscription ids; an
     * oid stays subscribed while its list is non-empty.
     */
    private final Map<String, Map<String, Map<String, List<String>>>> subscriptions;
    /**
     * Smallest throttle added for each simulator and name while any oid is still subscribed, used
     * to decide whether another Subscribe must go out.
     */
    private final Map<String, Map<String, Long>> minimumThrottle;
    private final boolean annotationMetricsEnabled;
    private final boolean annotationStateEnabled;
    private final long seed;
    /**
     * Concurrent because createRandom is called from inside parallel streams.
     */
    private final Map<String, Random> randoms = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param numberOfStages            number of stages
     * @param seed                      random number seed
     * @param annotationMetricsEnabled  when set to `true`, enables the collection of metrics from @Metrics annotated fields
     * @param annotationStateEnabled    when set to `true`, enables the collection of states from @State annotated fields
     */
    public Executor(int numberOfStages, long seed,
            boolean annotationMetricsEnabled, boolean annotationStateEnabled) {
        this.numberOfStages = numberOfStages;
        this.subscriptions = new HashMap<>();
        this.objectStages = new ArrayList<>();
        this.minimumThrottle = new HashMap<>();
        this.annotationMetricsEnabled = annotationMetricsEnabled;
        this.annotationStateEnabled = annotationStateEnabled;
        this.seed = seed;

        // Pre-fills one empty map per stage so addObject can index by stage directly.
        for (var i = 0; i < numberOfStages; ++i) {
            this.objectStages.add(new HashMap<>());
        }
        this.contexts = new HashMap<>();
    }

    /**
     * Adds an AssimilatedObject to a stage.
     *
     * @param oid    the object identifier of the object, which is used in an assimilation algorithm to handle the object
     * @param object AssimilatedObject itself
     * @param stage  stage where `object` belongs to
     */
    public void addObject(String oid, AssimilatedObject object, int stage) {
        // Only the upper bound is checked; with numberOfStages 3, stage 3 is rejected with "stage
        // must be 2 or less, 3 was specified".
        if (stage >= this.numberOfStages) {
            throw new RuntimeException(
                    String.format("stage must be %d or less, %d was specified", //
                            this.numberOfStages - 1, stage));
        }
        // Adding an oid again to the same stage replaces the earlier object.
        this.objectStages.get(stage).put(oid, object);
    }

    /**
     * Adds AssimilatedObjects to a stage.
     *
     * @param objects    map of AssimilatedObject
     * @param stage  stage where `objects` belong to
     */
    public void addObjects(Map<String, AssimilatedObject> objects, int stage) {
        if (stage >= this.numberOfStages) {
            throw new RuntimeException(
                    String.format("stage must be %d or less, %d was specified", //
                            this.numberOfStages - 1, stage));
        }
        // Entries whose oid already exists in the stage are replaced by the new objects.
        this.objectStages.get(stage).putAll(objects);
    }

    /**
     * Records the subscription id under simulator, name and oid, and lowers the stored throttle to
     * the minimum; throttles 500 then 200 store 200, and a later 300 leaves it at 200.
     */
    private void addSubscription(final Subscription parameters) {
        this.subscriptions.computeIfAbsent(parameters.simulator, k -> new HashMap<>()) //
                .computeIfAbsent(parameters.name, k -> new HashMap<>()) //
                .computeIfAbsent(parameters.oid, k -> new ArrayList<>()) //
                .add(parameters.subscriptionId);

        var throttleMap = this.minimumThrottle.computeIfAbsent(parameters.simulator, k -> new HashMap<>());
        if (throttleMap.containsKey(parameters.name)) {
            throttleMap.put(parameters.name, Math.min(throttleMap.get(parameters.name), parameters.throttle));
        } else {
            throttleMap.put(parameters.name, parameters.throttle);
        }
    }

    private void removeSubscription(final Subscription parameters) {
        // Each level returns early when missing, so removing an unknown subscription changes
        // nothing.
        var names = this.subscriptions.get(parameters.simulator);
        if (names == null) {
            return;
        }

        var oids = names.get(parameters.name);
        if (oids == null) {
            return;
        }

        var subscriptionIds = oids.get(parameters.oid);
        if (subscriptionIds == null) {
            return;
        }

        // In case there is a subscriptionID not to be removed
        subscriptionIds.removeIf(i -> i.equals(parameters.subscriptionId));
        // The oid keeps its subscription while other ids remain in its list.
        if (!subscriptionIds.isEmpty()) {
            return;
        }

        // Empty levels are pruned upward; once no oid remains for the name, its throttle is
        // dropped too, so the next subscription to that name is sent again whatever its throttle.
        oids.remove(parameters.oid);
        if (oids.isEmpty()) {
            names.remove(parameters.name);
            // addSubscription fills this map together with the subscriptions map, so it exists
            // whenever the name was present.
            var throttleMap = this.minimumThrottle.get(parameters.simulator);
            throttleMap.remove(parameters.name);
            if (names.isEmpty()) {
                this.subscriptions.remove(parameters.simulator);
                this.minimumThrottle.remove(parameters.simulator);
            }
        }
    }

    /**
     * A Subscribe is needed when the simulator or name has no stored throttle, or the new throttle
     * is strictly lower; with 200 stored, 100 triggers a send but 200 or 300 does not.
     */
    private boolean needsToSendSubscription(final Subscription parameters) {
        if (this.minimumThrottle.containsKey(parameters.simulator)) {
            var throttles = this.minimumThrottle.get(parameters.simulator);
            if (throttles.containsKey(parameters.name)) {
                return parameters.throttle < throttles.get(parameters.name);
            }
        }

        return true;
    }

    /**
     * True while any oid is subscribed to the name, because removeSubscription deletes the name
     * only when its last oid is gone.
     */
    private boolean hasSubscriptions(final Subscription parameters) {
        var names = this.subscriptions.get(parameters.simulator);
        if (names == null) {
            return false;
        }

        // Any oid still subscribed to the simulator and name keeps the subscription.
        return names.containsKey(parameters.name);
    }

    /**
     * Returns the oids subscribed to an event, or an empty set when the simulator or name is
     * unknown; createContexts uses it to fan Events out.
     */
    private Set<String> getSubscriptionOids(String simulator, String name) {
        var names = this.subscriptions.get(simulator);
        if (names == null) {
            return Collections.emptySet();
        }

        var oids = names.get(name);
        if (oids == null) {
            return Collections.emptySet();
        }

        return oids.keySet();
    }

    /**
     * Each object gets its own generator derived from the seed and its oid, kept across calls so
     * that its draws go on from tick to tick, and results repeat for the same seed regardless of
     * parallel execution order.
     */
    private Random createRandom(String oid) {
        return this.randoms.computeIfAbsent(oid, k -> new Random(this.seed ^ oid.hashCode()));
    }

    /**
     * Initialize contexts and the objects held by this object.
     *
     * @return ExecutorResult
     */
    public ExecutorResult init() {
        // These three maps accumulate across stages and are reassigned after each stage.
        Map<String, List<Message>> outputs = new HashMap<>();
        Map<String, List<ServiceMessage>> serviceMessages = new HashMap<>();
        Map<String, List<MetricsMessage.MetricsData>> metrics = new HashMap<>();

        // Each stage sees the service messages sent by all earlier stages in this call.
        for (var objects : this.objectStages) {
            // Init contexts use time 0 and carry only service messages; contexts from received
            // messages are not used here.
            var smContexts = this.createContexts(0, serviceMessages);
            var results = objects.entrySet().stream().parallel() //
                    .map(e -> {
                        var oid = e.getKey();
                        var object = e.getValue();
                        var context = smContexts.get(oid);
                        if (context == null) {
                            // Objects with no incoming service messages still get a fresh context
                            // so onInit always runs.
                            context = new ContextImpl(oid, 0, createRandom(oid));
                        }
                        try {
                            object.onInit(context);
                        } catch (Exception ex) {
                            // The failure is only logged; whatever the context recorded before the
                            // throw is still collected if it changed.
                            logger.error("failed to execute AssimilatedObject#onInit for object {}", oid, ex);
                        }
                        // Unchanged contexts are dropped here, so they add no outputs, service
                        // messages or metrics.
                        if (context.isChanged()) {
                            return context;
                        }
                        return null;
                    }) //
                    .filter(c -> c != null) //
                    .collect(Collectors.toMap(c -> c.getOid(), c -> c));

            // Subscribe and Unsubscribe messages created during init are stamped with time 0.
            outputs = this.collectOutputs(results, 0, outputs);
            // The combined map becomes the input for the next stage's service-message contexts.
            serviceMessages = this.collectServiceMessages(results, serviceMessages);
            metrics = this.collectMetrics(results, objects, metrics);
        }

        return new ExecutorResult(outputs, metrics);
    }

    /**
     * Stores the messages received into the contexts used by the next tick.
     *
     * @param time     time of the messages
     * @param messages messages received from a federation
     */
    public void receivedMessages(long time, List<Message> messages) {
        // Combines two contexts for the same oid by merging the right one into the left.
        BinaryOperator<ContextImpl> merge = (ContextImpl left, ContextImpl right) -> {
            left.merge(right);
            return left;
        };
        // Builds one context per oid from Requests, Responses and subscribed Events.
        var mpContexts = this.createContexts(time, messages);

        // The first batch since the last tick is adopted as is; later batches are merged per oid,
        // so several calls before a tick accumulate.
        if (this.contexts.isEmpty()) {
            this.contexts = mpContexts;
        } else {
            this.contexts = Stream.of(this.contexts, mpContexts) //
                    .flatMap(map -> map.entrySet().stream()).parallel() //
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, merge));
        }
    }

    /**
     * Executes each {@code AssimilatedObject} with the messages received.
     *
     * @param messagePack messages received from a federation
     * @return ExecutorResult
     */
    public ExecutorResult tick(final AlignedMessagePack messagePack) {

        // Used when an oid has both a message context and a service-message context: whichever
        // side has an empty getServiceMessages takes the other's service messages and is kept. For
        // example, a left context built from messages with a right context built from service
        // messages returns the left, now carrying both.
        BinaryOperator<ContextImpl> merge = (ContextImpl left, ContextImpl right) -> {
            if (left.getServiceMessages().isEmpty() && !right.getServiceMessages().isEmpty()) {
                left.setReceivedServiceMessages(right.getServiceMessages());
                return left;
            } else {
                right.setReceivedServiceMessages(left.getServiceMessages());
                return right;
            }
        };

        Map<String, List<Message>> outputs = new HashMap<>();
        Map<String, List<ServiceMessage>> serviceMessages = new HashMap<>();
        Map<String, List<MetricsMessage.MetricsData>> metrics = new HashMap<>();
        // This time is used for new contexts, for the isActive check and for Subscribe and
        // Unsubscribe stamps.
        long time = messagePack.time;

        // Pack messages are merged into any contexts stored by earlier receivedMessages calls
        // before the stages run.
        if (!messagePack.messages.isEmpty()) {
            this.receivedMessages(time, messagePack.messages);
        }

        for (var objects : this.objectStages) {
            // Service messages from earlier stages are rebuilt into contexts for every stage and
            // combined with the received-message contexts.
            var smContexts = this.createContexts(time, serviceMessages);
            var mContexts = Stream.of(this.contexts, smContexts) //
                    .flatMap(map -> map.entrySet().stream()).parallel() //
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, merge));
            var results = objects.entrySet().stream().parallel() //
                    .map(e -> {
                        var oid = e.getKey();
                        var object = e.getValue();
                        var context = mContexts.get(oid);
                        if (context == null) {
                            // An object without incoming messages is skipped unless isActive
                            // reports it active at this time; with a context it always runs.
                            if (!object.isActive(time)) {
                                return null;
                            }
                            context = new ContextImpl(oid, time, createRandom(oid));
                        }
                        try {
                            // When state collection is enabled, @State fields are captured before
                            // onTick so changes can be detected afterwards.
                            var states = annotationStateEnabled ? getStates(object) : null;
                            object.onTick(context);
                            // Only fields whose value changed are reported, under the metrics key
                            // "states"; for example, a field count going from 3 to 4 yields
                            // {count=4}, and no entry is written when nothing changed.
                            if (states != null && !(states = diffStates(states, getStates(object))).isEmpty()) {
                                context.outputMetrics("states", states);
                            }
                        } catch (Exception ex) {
                            logger.error("failed to execute AssimilatedObject#onTick for object {}", oid, ex);
                        }
                        if (context.isChanged()) {
                            return context;
                        }
                        return null;
                    }) //
                    .filter(c -> c != null) //
                    .collect(Collectors.toMap(c -> c.getOid(), c -> c));

            // Subscribe and Unsubscribe messages from this tick carry the pack's time.
            outputs = this.collectOutputs(results, time, outputs);
            serviceMessages = this.collectServiceMessages(results, serviceMessages);
            metrics = this.collectMetrics(results, objects, metrics);
        }

        // Cleared after all stages have read it, so received messages reach objects in one tick
        // only.
        this.contexts.clear();

        return new ExecutorResult(outputs, metrics);
    }

    /**
     * Execute each {@code AssimilatedObject}'s termination process.
     *
     * @return ExecutorResult
     */
    public ExecutorResult finish() {
        Map<String, List<Message>> outputs = new HashMap<>();
        Map<String, List<ServiceMessage>> serviceMessages = new HashMap<>();
        Map<String, List<MetricsMessage.MetricsData>> metrics = new HashMap<>();

        for (var objects : this.objectStages) {
            // Finish contexts use time 0, like init, and carry only service messages.
            var smContexts = this.createContexts(0, serviceMessages);
            var results = objects.entrySet().stream().parallel() //
                    .map(e -> {
                        var oid = e.getKey();
                        var object = e.getValue();
                        var context = smContexts.get(oid);
                        if (context == null) {
                            context = new ContextImpl(oid, 0, createRandom(oid));
                        }
                        try {
                            object.onFinish(context);
                        } catch (Exception ex) {
                            logger.error("failed to execute AssimilatedObject#onFinish for object {}", oid, ex);
                        }
                        if (context.isChanged()) {
                            return context;
                        }
                        return null;
                    }) //
                    .filter(c -> c != null) //
                    .collect(Collectors.toMap(c -> c.getOid(), c -> c));

            // Subscribe and Unsubscribe messages created during finish are stamped with -1 rather
            // than a tick time.
            outputs = this.collectOutputs(results, -1, outputs);
            serviceMessages = this.collectServiceMessages(results, serviceMessages);
            metrics = this.collectMetrics(results, objects, metrics);
        }

        return new ExecutorResult(outputs, metrics);
    }

    /**
     * Builds one context per oid that has service messages; entries with a null list get no
     * context.
     */
    private Map<String, ContextImpl> createContexts(long time, Map<String, List<ServiceMessage>> serviceMessages) {
        return serviceMessages.entrySet().stream().parallel() //
                .map(e -> {
                    String oid = e.getKey();
                    List<ServiceMessage> messages = e.getValue();
                    if (messages != null) {
                        var context = new ContextImpl(oid, time, this.createRandom(oid));
                        context.setReceivedServiceMessages(messages);
                        return context;
                    }
                    return null;
                }) //
                .filter(c -> c != null) //
                .collect(Collectors.toMap(c -> c.getOid(), c -> c));
    }

    /**
     * Routes each message to oids: Requests and Responses go to their own oid field, Events go to
     * every oid subscribed to their simulator and name, and any other message type is dropped.
     */
    private Map<String, ContextImpl> createContexts(long time, List<Message> messages) {
        BinaryOperator<List<Message>> mergeList = (List<Message> left, List<Message> right) -> {
            left.addAll(right);
            return left;
        };

        var messageMap = messages.stream().parallel() //
                .flatMap((Message m) -> {
                    final Map<String, List<Message>> msg;
                    if (m instanceof Request) {
                        msg = new HashMap<>() {
                            {
                                // The single message is wrapped in a new ArrayList because the
                                // fixed-size list from Arrays.asList could not accept the addAll
                                // calls in mergeList.
                                put(((Request) m).oid, new ArrayList<>(Arrays.asList(m)));
                            }
                        };
                    } else if (m instanceof Response) {
                        msg = new HashMap<>() {
                            {
                                put(((Response) m).oid, new ArrayList<>(Arrays.asList(m)));
                            }
                        };
                    } else if (m instanceof Event) {
                        final var simulator = ((Event) m).simulator;
                        final var name = ((Event) m).name;
                        var subscriptionOids = this.getSubscriptionOids(simulator, name);
                        // Each subscribed oid gets its own one-element list; the oids come from a
                        // key set, so no duplicate keys occur here.
                        msg = subscriptionOids.stream().collect(Collectors.toMap( //
                                oid -> oid, //
                                oid -> new ArrayList<>(Arrays.asList(m)), //
                                mergeList));
                    } else {
                        msg = new HashMap<>();
                    }

                    return msg.entrySet().stream();
                }) //
                .collect(Collectors.toMap( //
                        Map.Entry::getKey, //
                        Map.Entry::getValue, //
                        mergeList));

        // For example, a Request for "a" and an Event subscribed by "a" and "b" give "a" a context
        // holding both messages and "b" a context with only the Event.
        return messageMap.entrySet().stream().parallel() //
                .map(e -> {
                    var oid = e.getKey();
                    var list = e.getValue();
                    var context = new ContextImpl(oid, time, this.createRandom(oid));
                    list.forEach(m -> {
                        if (m instanceof Request) {
                            context.addRequest((Request) m);
                        } else if (m instanceof Response) {
                            context.addResponse((Response) m);
                        } else if (m instanceof Event) {
                            context.addEvent((Event) m);
                        }
                    });
                    return context;
                }) //
                .filter(c -> c != null) //
                .collect(Collectors.toMap(c -> c.getOid(), c -> c));
    }

    /**
     * Gathers output messages from the changed contexts, applies their subscribe and unsubscribe
     * requests to the shared tables, and merges everything into the outputs of earlier stages.
     */
    private Map<String, List<Message>> collectOutputs(Map<String, ContextImpl> contexts, long time,
            Map<String, List<Message>> outputs) {
        BinaryOperator<List<Message>> mergeList = (List<Message> left, List<Message> right) -> {
            left.addAll(right);
            return left;
        };
        var outputMessages = contexts.values().stream().parallel() //
                .flatMap(context -> context.getOutputMessages().entrySet().stream()) //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, mergeList));

        // Subscribe requests from all contexts are gathered first, then applied in the order they
        // were collected.
        var subscriptions = contexts.values().stream().parallel() //
                .flatMap(context -> context.getSubscriptions().stream()) //
                .collect(Collectors.toList());
        var unsubscriptions = contexts.values().stream().parallel() //
                .flatMap(context -> context.getUnsubscriptions().stream()) //
                .collect(Collectors.toList());

        subscriptions.forEach(subscription -> {
            // The check runs before addSubscription so it compares against the throttle held
            // before this request; the Subscribe is filed under the simulator's key.
            if (this.needsToSendSubscription(subscription)) {
                outputMessages.computeIfAbsent(subscription.simulator, k -> new ArrayList<>()) //
                        .add(new Subscribe(UUID.randomUUID().toString(), subscription.simulator, subscription.name,
                                time, subscription.throttle));
            }
            this.addSubscription(subscription);
        });

        // Removal runs before the check so an Unsubscribe is emitted only once the last
        // subscription id of any oid for this simulator and name is gone.
        unsubscriptions.forEach(subscription -> {
            this.removeSubscription(subscription);

            if (!this.hasSubscriptions(subscription)) {
                outputMessages.computeIfAbsent(subscription.simulator, k -> new ArrayList<>()) //
                        .add(new Unsubscribe(UUID.randomUUID().toString(), subscription.simulator, subscription.name,
                                time));
            }
        });

        // New messages are merged with those of earlier stages, and lists under the same key are
        // concatenated.
        return Stream.of(outputMessages, outputs).flatMap(map -> map.entrySet().stream()).parallel() //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, mergeList));
    }

    private Map<String, List<ServiceMessage>> collectServiceMessages(Map<String, ContextImpl> contexts,
            Map<String, List<ServiceMessage>> serviceMessages) {
        BinaryOperator<List<ServiceMessage>> mergeList = (List<ServiceMessage> left,
                List<ServiceMessage> right) -> {
            left.addAll(right);
            return left;
        };
        // Service messages to send are grouped by their target oid, so the next stage can build
        // contexts from them.
        var messages = contexts.values().stream().parallel() //
                .flatMap(context -> context.getServiceMessagesToSend().stream()) //
                .collect(Collectors.groupingBy(m -> m.oid));

        return Stream.of(messages, serviceMessages) //
                .flatMap(map -> map.entrySet().stream()).parallel() //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, mergeList));
    }

    private Map<String, List<MetricsMessage.MetricsData>> collectMetrics(Map<String, ContextImpl> contexts,
            Map<String, AssimilatedObject> objects,
            Map<String, List<MetricsMessage.MetricsData>> metricsMap) {

        BinaryOperator<List<MetricsMessage.MetricsData>> mergeList = (List<MetricsMessage.MetricsData> left,
                List<MetricsMessage.MetricsData> right) -> {
            left.addAll(right);
            return left;
        };

        var maps = contexts.entrySet().stream().parallel().flatMap((ce) -> {
            var oid = ce.getKey();
            var context = ce.getValue();
            // The contexts come from this stage's objects, so the lookup uses the same stage map.
            var object = objects.get(oid);
            // Annotation metrics are read only for objects whose context changed, because only
            // those contexts reach this method.
            Map<String, List<MetricsMessage.MetricsData>> metricsFromAnnotation = annotationMetricsEnabled ?
                    Executor.getMetricsFromAnnotation(oid, object):
                    new HashMap<String, List<MetricsMessage.MetricsData>>();
            return Stream.of(context.getMetrics(), metricsFromAnnotation) //
                    .flatMap(map -> map.entrySet().stream());
        }) //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, mergeList));

        return Stream.of(maps, metricsMap) //
                .flatMap(map -> map.entrySet().stream()).parallel() //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, mergeList));
    }

    private static Map<String, Object> getStates(AssimilatedObject object) {
        var states = new HashMap<String, Object>();

        var fields = object.getClass().getDeclaredFields();
        for (var field : fields) {
            field.setAccessible(true);
            var annotation = field.getAnnotation(State.class);
            if (annotation != null) {
                String name = field.getName();
                try {
                    states.put(name, field.get(object));
                } catch (IllegalAccessException e) {
                    logger.error("failed to get state from annotation", e);
                }
            }
        }
        return states;
    }

    private static Map<String, List<MetricsMessage.MetricsData>> getMetricsFromAnnotation(String oid, AssimilatedObject object) {
        var metrics = new HashMap<String, List<MetricsMessage.MetricsData>>();
        try {
            List<Field> fields = getMetricsFieldsFromAnnotation(object.getClass());
            for (var field : fields) {
                metrics.put(field.getName(), //
                        new ArrayList<>(Arrays.asList( //
                                new MetricsMessage.MetricsData(oid, field.get(object)))));
            }
        } catch (IllegalAccessException e) {
            logger.error("failed to get metrics from annotation", e);
        }
        return metrics;
    }

    // Accessed from parallel streams, so it must be thread-safe
    private static ConcurrentHashMap<Class<? extends AssimilatedObject>, List<Field>> metricsFieldsReflectionCache
            = new ConcurrentHashMap<>();

    /**
     * Field lookup and setAccessible happen only once per class; later calls return the cached
     * unmodifiable list.
     */
    private static List<Field> getMetricsFieldsFromAnnotation(final Class<? extends AssimilatedObject> aClass) {
        return metricsFieldsReflectionCache.computeIfAbsent(aClass, k -> {
            ArrayList<Field> entry = new ArrayList<>();
            var fields = aClass.getDeclaredFields();
            for (var field : fields) {
                field.setAccessible(true);
                var annotation = field.getAnnotation(Metrics.class);
                if (annotation != null) {
                    entry.add(field);
                }
            }
            return Collections.unmodifiableList(entry);
        });
    }

    /**
     * Keeps only entries of afterStates whose value differs from previousStates under equals, with
     * two nulls counting as equal; for example, {a=1, b=2} followed by {a=1, b=5} yields {b=5}.
     */
    private static Map<String, Object> diffStates(Map<String, Object> previousStates, Map<String, Object> afterStates) {

        return afterStates.entrySet().stream() //
                .filter(e -> {
                    var name = e.getKey();
                    var obj = e.getValue();
                    Object prev = previousStates.get(name);

                    // Exclude it if it has the same value
                    return !((obj != null && obj.equals(prev)) || (obj == null && prev == null));
                }) //
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
