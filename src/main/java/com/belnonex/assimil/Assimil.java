/*
 * Runs a simulation in which loaded objects exchange message packs with external simulators over
 * Kafka. The constructor builds one consumer, a producer per simulator and producers for metrics,
 * taken either from a connection-info JSON file when it exists or from the YAML topic names.
 * start() loads the objects, opens the clients and publishes the executor's init output. It then
 * polls and hands packs to the aligner, whose callbacks tick the executor until a pack with no
 * successor clears isActive. Shutdown finishes the executor and metrics, waits for every simulator
 * to report finished, sends a final marker per metrics topic and closes all clients.
 */
package com.belnonex.assimil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnonex.assimil.aligner.Aligner;
import com.belnonex.assimil.kafka.MessagePackConsumer;
import com.belnonex.assimil.kafka.MessagePackProducer;
import com.belnonex.assimil.kafka.SDTLinkInfo;
import com.belnonex.assimil.message.AlignedMessagePack;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.MetricsMessage;
import com.belnonex.assimil.message.OutgoingMessagePack;
import com.belnonex.assimil.message.OutgoingMetrics;
import com.belnonex.assimil.metrics.Metrics;
import com.belnonex.assimil.metrics.MetricsLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Assimil {
    private final static Logger logger = LoggerFactory.getLogger(Assimil.class);

    private final Config config;
    private final Aligner aligner;
    private final Executor executor;
    /**
     * Keyed by metrics name from the config; each Metrics receives one message per tick for its
     * name, and its output values go to the producer with the same name in metricsProducersByName.
     */
    private Map<String, Metrics> metricsMap;

    private MessagePackConsumer consumer;
    private final Map<String, MessagePackProducer> producers;
    /**
     * Several metrics names can map to the same producer when they share a topic in the
     * fixed-topic setup.
     */
    private final Map<String, MessagePackProducer> metricsProducersByName;
    // 指標情報のメッセージパックはトピック名で識別することを想定とする
    private final Map<String, MessagePackProducer> metricsProducersByTopic;
    /**
     * Cleared only by onAlignedMessage on the pack with hasNext false, which ends the main polling
     * loop in start().
     */
    private boolean isActive = true;

    /**
     * Aligner, executor and metrics are built before any Kafka client; the clients are created
     * here but only opened in start().
     */
    public Assimil(Config config) {
        this.config = config;
        aligner = config.assimil.aligner.loadAligner();
        executor = new Executor(config.assimil.numberOfStages, config.seed,
                config.assimil.annotation.metrics, config.assimil.annotation.state);
        metricsMap = config.assimil.metrics.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        e -> MetricsLoader.load(e.getValue())));
        metricsProducersByName = new HashMap<>();
        metricsProducersByTopic = new HashMap<>();
        try {
            // When this file exists, every Kafka endpoint comes from it and the constructor
            // returns before the fixed-topic setup below.
            File sdtlinkFile = new File("/run/sdtlink/connect-info.json");
            if(sdtlinkFile.exists()) {
                producers = new HashMap<>();
                ObjectMapper om = new ObjectMapper();
                // Re-reads the file every 500 ms until a source gateway plus a sink and a metrics
                // gateway for every configured name are present; clients made on earlier passes
                // are kept by the null check and computeIfAbsent, so a retry only fills gaps, and
                // the loop never ends if a gateway never appears.
                while (true) {
                    boolean retry = false;
                    logger.info("SDTLink auto-config");
                    HashMap<String,SDTLinkInfo> sdtlink = new HashMap<>();
                    // Entries are keyed by gateway, so a later entry with the same gateway
                    // replaces an earlier one.
                    for (SDTLinkInfo info : om.readValue(sdtlinkFile, new TypeReference<ArrayList<SDTLinkInfo>>(){})) {
                        sdtlink.put(info.gateway,info);
                    }
                    {
                        SDTLinkInfo source = sdtlink.get("source");
                        if(source != null) {
                            if(consumer == null) {
                                consumer = new MessagePackConsumer(source.topic, config.kafka.asConsumerProperties(source.kafka));
                            }
                        } else {
                            System.err.println("SDTLink: input gateway not configured");
                            retry = true;
                        }
                    }
                    for(String name : config.kafka.topics.simulators.keySet()) {
                        // A simulator named "traffic", for example, needs a gateway
                        // "sink-traffic".
                        String key = "sink-"+name;
                        SDTLinkInfo info = sdtlink.get(key);
                        if(info != null) {
                            producers.computeIfAbsent(name, _name -> {
                                MessagePackProducer prod = new MessagePackProducer(info.topic, config.kafka.asProducerProperties(info.kafka));
                                // Sink producers are also stored by topic here, so in this mode
                                // they too receive the final metrics marker at the end of start().
                                metricsProducersByTopic.put(info.topic,prod);
                                return prod;
                            });
                        } else {
                            System.err.println("SDTLink: "+key+" gateway not configured");
                            retry = true;
                        }
                    }
                    for(String name : config.kafka.topics.metrics.keySet()) {
                        String key = "metrics-"+name;
                        SDTLinkInfo info = sdtlink.get(key);
                        if(info != null) {
                            metricsProducersByName.computeIfAbsent(name, _name -> {
                                MessagePackProducer prod = new MessagePackProducer(info.topic, config.kafka.asProducerProperties(info.kafka));
                                metricsProducersByTopic.put(info.topic,prod);
                                return prod;
                            });
                        } else {
                            System.err.println("SDTLink: "+key+" gateway not configured");
                            retry = true;
                        }
                    }
                    if(retry) {
                        // An interrupt is swallowed and the retry loop simply continues.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ex) {
                            /* NOP */
                        }
                    } else {
                        break;
                    }
                }
                logger.info("SDTLinks configured: "+om.writeValueAsString(config));
                return;
            }
        } catch(IOException ioe) {
            // A read or parse failure of the connection file aborts construction as an unchecked
            // exception.
            throw new RuntimeException("SDTLink configuration load failed",ioe);
        }
        // Fixed-topic mode: no overrides, so only the YAML consumer and producer maps and their
        // defaults apply.
        consumer = new MessagePackConsumer(config.kafka.topics.assimil,
                config.kafka.asConsumerProperties(null));
        producers = config.kafka.topics.simulators.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey,
                        e -> new MessagePackProducer(e.getValue(),
                                config.kafka.asProducerProperties(null))));
        // Names sharing a topic reuse one producer, so each topic gets one producer, one final
        // marker and one close; e.g. names "a" and "b" both on topic "m": "a" creates the producer
        // and "b" finds it by topic.
        config.kafka.topics.metrics.forEach((name, topic) -> {
            if (metricsProducersByTopic.containsKey(topic)) {
                metricsProducersByName.put(name, metricsProducersByTopic.get(topic));
            } else {
                MessagePackProducer producer =
                        new MessagePackProducer(topic, config.kafka.asProducerProperties(null));
                metricsProducersByName.put(name, producer);
                metricsProducersByTopic.put(topic, producer);
            }
        });
    }

    public Assimil(String configPath) throws IOException {
        this(Config.fromYML(configPath));
    }

    /**
     * The first "-config" or "--config" followed by a value wins; the loop stops one short of the
     * end, so a trailing flag with no value is ignored. Otherwise the environment variable, then
     * the default, is used; e.g. ["--config","x.yml"] gives "x.yml".
     */
    public static String getConfigPathFromArgsOrEnv(String[] args, String orDefault) {
        for(int i = 0; i<args.length-1; i++) {
            String arg = args[i];
            if("-config".equals(arg)||"--config".equals(arg)) {
                return args[i+1];
            }
        }
        String envPath = System.getenv("REACSIM_CONFIG_FILE");
        if(envPath != null) {
            return envPath;
        }
        return orDefault;
    }

    public void addObject(String oid, AssimilatedObject object) {
        addObject(oid, object, 0);
    }

    public void addObjects(Map<String, AssimilatedObject> objects) {
        addObjects(objects, 0);
    }

    /**
     * Objects whose isEnabled(config) is false are dropped without notice.
     */
    public void addObject(String oid, AssimilatedObject object, int stage) {
        if (object.isEnabled(config)) {
            executor.addObject(oid, object, stage);
        }
    }

    public void addObjects(Map<String, AssimilatedObject> objects, int stage) {
        Map<String, AssimilatedObject> filteredObjects =
                objects.entrySet().stream()
                        .filter(entry -> entry.getValue().isEnabled(config))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        executor.addObjects(filteredObjects, stage);
    }

    /**
     * For each object entry, a CSV path (resolved against the config file) takes precedence over a
     * single oid; entries with neither are skipped, and any failure is rethrown unchecked,
     * stopping start().
     */
    private void loadObjects() {
        if(config.assimil.objects != null) {
            for (Config.ObjectConfig c : config.assimil.objects) {
                try {
                    Map<String, Object> parameters = c.parameters;
                    if (parameters == null) {
                        parameters = new HashMap<>();
                    }
                    if (c.csv != null) {
                        ObjectLoader.fromCSV(c.classPath, config.resolveRelativePath(c.csv), c.oidKey,
                                parameters, (oid, obj) -> addObject(oid, obj, c.stage));
                    } else if (c.oid != null) {
                        AssimilatedObject object = ObjectLoader.load(c.classPath,
                                parameters);
                        addObject(c.oid, object, c.stage);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void start() {
        loadObjects();
        logger.info("object loaded");
        // The aligner must be initialised before its first next times are read.
        aligner.onInit(config);
        Map<String, Long> nextTime = aligner.getFirstNextTime();
        consumer.open();
        producers.values().forEach(MessagePackProducer::open);
        metricsMap.values().forEach(Metrics::onInit);

        logger.info("simulation started");
        // The init output is published at time 0 with hasNext true, using the aligner's first next
        // times per simulator.
        var initOutputs = executor.init();
        publishOutputs(initOutputs.outgoingMessages(), 0, nextTime, true);
        handleAggregator(initOutputs.metrics(), 0);

        // Runs at least one poll; the aligner decides when to call onReceived and onAlignedMessage
        // for the polled packs.
        do {
            List<IncomingMessagePack> messagePacks = consumer.poll();
            aligner.onMessage(messagePacks, this::onReceived, this::onAlignedMessage);
        } while (isActive);
        logger.info("assimilated objects have finished");
        var finishOutputs = executor.finish();
        // Metrics produced by finish are handed to the metrics at time 0.
        handleAggregator(finishOutputs.metrics(), 0);
        // Final metric values go out with time -1 and each publish is joined; names without a
        // producer are skipped.
        metricsMap.forEach((name, metrics) ->
                metrics.onFinish(value -> {
                    MessagePackProducer producer = metricsProducersByName.get(name);
                    if (producer != null) {
                        producer.publish(new OutgoingMetrics(name, -1, value)).join();
                    }
                }));

        // Polls until as many finished packs have arrived as there are simulator names, e.g. three
        // simulators need three finished packs.
        int finishedSimulatorsCount = 0;
        do {
            List<IncomingMessagePack> messagePacks = consumer.poll();
            for (IncomingMessagePack messagePack : messagePacks) {
                if (messagePack.finished) {
                    logger.info(String.format("simulator %s has finished", messagePack.simulator));
                    finishedSimulatorsCount++;
                }
            }
        } while (finishedSimulatorsCount < config.getSimulatorNames().size());

        logger.info("all simulators have finished");
        // Each topic producer gets one final marker, and the join makes it sent before close().
        metricsProducersByTopic.values().forEach(producer ->
                producer.publish(new OutgoingMetrics.FinalOutgoingMetrics()).join());
        logger.info("metrics topics have finalized");

        close();
        logger.info("simulation finished");
    }

    private void close() {
        consumer.close();
        producers.values().forEach(MessagePackProducer::close);
        metricsProducersByTopic.values().forEach(MessagePackProducer::close);
    }

    /**
     * Forwards messages with their time to the executor as the aligner reports them, before any
     * aligned tick.
     */
    private void onReceived(long time, List<Message> messages) {
        executor.receivedMessages(time, messages);
    }

    /**
     * Runs one executor tick per aligned pack, publishes with the pack's time and next times, and
     * ends the main loop on the last pack.
     */
    private void onAlignedMessage(AlignedMessagePack alignedMessagePack) {
        var outputs = executor.tick(alignedMessagePack);
        publishOutputs(outputs.outgoingMessages(), alignedMessagePack.time,
                alignedMessagePack.nextTime, alignedMessagePack.hasNext);
        handleAggregator(outputs.metrics(), alignedMessagePack.time);
        if (!alignedMessagePack.hasNext) {
            isActive = false;
        }
    }

    /**
     * Simulators are handled in parallel; a simulator gets a pack only if it has messages, has a
     * next time, or this is the last step, with a missing next time sent as -1. E.g. a simulator
     * with neither mid-run gets nothing, but at the last step it gets an empty pack with hasNext
     * false. These publishes are not awaited.
     */
    private void publishOutputs(Map<String, List<Message>> outputs, long time, Map<String, Long> nextTime, boolean hasNext) {
        config.getSimulatorNames().stream().parallel().forEach(simulator -> {
                    MessagePackProducer producer = producers.get(simulator);
                    if (producer != null)  {
                        boolean hasMessage = outputs.containsKey(simulator) && !outputs.get(simulator).isEmpty();
                        boolean hasNextTime = nextTime.containsKey(simulator);
                        if (hasMessage || hasNextTime || !hasNext) {
                            producer.publish(new OutgoingMessagePack(simulator, time,
                                    outputs.getOrDefault(simulator, Collections.emptyList()),
                                    nextTime.getOrDefault(simulator, -1L),
                                    hasNext));
                        }
                    }
                }
        );
    }

    /**
     * Every metrics object gets a message on each call, with an empty list when the outputs have
     * no data for its name; resulting values are published with the same time and not awaited.
     */
    private void handleAggregator(Map<String, List<MetricsMessage.MetricsData>> metricsOutputs,
                                  long time) {
        metricsMap.entrySet().stream().parallel().forEach(e -> {
            String name = e.getKey();
            Metrics metrics = e.getValue();
            MetricsMessage metricsMessage;
            if (metricsOutputs.containsKey(name)) {
                metricsMessage = new MetricsMessage(name, metricsOutputs.get(name), time);
            } else {
                metricsMessage = new MetricsMessage(name, new ArrayList<>(), time);
            }
            metrics.onMessage(metricsMessage, value -> {
                MessagePackProducer producer = metricsProducersByName.get(name);
                if (producer != null) {
                    producer.publish(new OutgoingMetrics(name, time, value));
                }
            });
        });
    }

    /**
     * @param args command line arguments, optionally "-config &lt;path&gt;" or "--config &lt;path&gt;"
     */
    public static void main(String[] args) throws IOException {
        logger.info("simulation start");
        // Without a flag or environment variable, the path is sample/config.yml under the working
        // folder, made absolute.
        String configPath = getConfigPathFromArgsOrEnv(args,Paths.get("sample", "config.yml").toFile().getAbsolutePath());
        Assimil assimil = new Assimil(configPath);
        assimil.start();
    }
}
