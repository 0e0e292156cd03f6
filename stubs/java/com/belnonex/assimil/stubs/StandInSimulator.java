/*
 * Stand-in for the simulators that Assimil steps: a plain program that speaks Assimil's wire
 * protocol so that a run can start and finish here. It is not a simulator and not part of assimil.
 */
package com.belnonex.assimil.stubs;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.kafka.SDTLinkInfo;
import com.belnonex.assimil.message.Event;
import com.belnonex.assimil.message.IncomingMessagePack;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.Request;
import com.belnonex.assimil.message.Response;
import com.belnonex.assimil.message.Subscribe;
import com.belnonex.assimil.message.Unsubscribe;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Usage: StandInSimulator CONFIG [ANSWERS|-] [SIMULATOR...]; without names, every simulator of the
 * config. Each reads its topic, gathers a step's parts and answers at the pack's nextTime:
 * a Response to each Request, and an Event for each subscribed name, with the step's time in it.
 */
public class StandInSimulator implements Runnable {
    static final File SDTLINK = new File("/run/sdtlink/connect-info.json");
    static final ObjectMapper mapper = new ObjectMapper();

    /** An entry of the answers file, picked by the request payload's "command". */
    public static class Answer {
        public String result = "success";
        public Map<String, Object> payload;
    }

    private final String name;
    private final String inTopic;
    private final String outTopic;
    private final Config config;
    private final Map<String, SDTLinkInfo> links;
    private final Map<String, Answer> answers;
    /** Subscribed event names with their throttle, and when each was last sent. */
    private final Map<String, Long> throttles = new HashMap<>();
    private final Map<String, Long> lastSent = new HashMap<>();

    public StandInSimulator(Config config, String name, Map<String, Answer> answers) throws IOException {
        this.config = config;
        this.name = name;
        this.answers = answers;
        links = sdtlinks();
        inTopic = links.containsKey("sink-" + name) ? links.get("sink-" + name).topic
                : config.kafka.topics.simulators.get(name);
        outTopic = links.containsKey("source") ? links.get("source").topic : config.kafka.topics.assimil;
    }

    /** The gateways of the SDTLink file by name, as Assimil reads them; empty without the file. */
    static Map<String, SDTLinkInfo> sdtlinks() throws IOException {
        Map<String, SDTLinkInfo> links = new HashMap<>();
        if (SDTLINK.exists()) {
            for (SDTLinkInfo info : mapper.readValue(SDTLINK, new TypeReference<List<SDTLinkInfo>>() {})) {
                links.put(info.gateway, info);
            }
        }
        return links;
    }

    static HashMap<String, String> override(Map<String, SDTLinkInfo> links, String gateway) {
        return links.containsKey(gateway) ? links.get(gateway).kafka : null;
    }

    @Override
    public void run() {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                config.kafka.asConsumerProperties(override(links, "sink-" + name)));
             KafkaProducer<Long, String> producer = new KafkaProducer<>(
                config.kafka.asProducerProperties(override(links, "source")))) {
            consumer.subscribe(List.of(inTopic));
            List<Message> received = new ArrayList<>();
            int parts = 0;
            long key = 0;
            while (true) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
                    JsonNode pack = mapper.readTree(record.value());
                    if (!pack.has("nextTime")) {
                        continue;
                    }
                    List<Message> messages = mapper.convertValue(pack.get("messages"), new TypeReference<List<Message>>() {});
                    for (Message m : messages) {
                        System.out.println(name + " got " + mapper.writeValueAsString(m));
                    }
                    received.addAll(messages);
                    parts += pack.get("number").asInt();
                    if (parts < pack.get("total").asInt()) {
                        continue;
                    }
                    parts = 0;
                    IncomingMessagePack answer = new IncomingMessagePack();
                    answer.simulator = name;
                    answer.finished = !pack.get("hasNext").asBoolean();
                    answer.time = pack.get(answer.finished ? "time" : "nextTime").asLong();
                    answer.messages = answer.finished ? new ArrayList<>() : answer(received, answer.time);
                    received.clear();
                    for (Message m : answer.messages) {
                        System.out.println(name + " sent " + mapper.writeValueAsString(m));
                    }
                    producer.send(new ProducerRecord<>(outTopic, ++key, mapper.writeValueAsString(answer))).get();
                    if (answer.finished) {
                        System.out.println(name + " finished at " + answer.time);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private List<Message> answer(List<Message> received, long time) {
        List<Message> out = new ArrayList<>();
        for (Message m : received) {
            if (m instanceof Request r) {
                Answer a = r.payload == null ? null : answers.get(String.valueOf(r.payload.get("command")));
                out.add(new Response(r.mid, name, r.oid, time, a == null ? "success" : a.result,
                        a == null ? r.payload : a.payload));
            } else if (m instanceof Subscribe s) {
                throttles.put(s.name, s.throttle);
            } else if (m instanceof Unsubscribe u) {
                throttles.remove(u.name);
                lastSent.remove(u.name);
            }
        }
        throttles.forEach((event, throttle) -> {
            Long last = lastSent.get(event);
            if (last == null || time - last >= throttle) {
                lastSent.put(event, time);
                out.add(new Event(UUID.randomUUID().toString(), name, event, time, Map.of("time", time)));
            }
        });
        return out;
    }

    public static void main(String[] args) throws Exception {
        Config config = Config.fromYML(args[0]);
        Map<String, Answer> answers = args.length > 1 && !"-".equals(args[1])
                ? mapper.readValue(new File(args[1]), new TypeReference<Map<String, Answer>>() {})
                : Map.of();
        Collection<String> names = args.length > 2 ? List.of(args).subList(2, args.length) : config.getSimulatorNames();
        List<Thread> threads = new ArrayList<>();
        for (String name : names) {
            Thread thread = new Thread(new StandInSimulator(config, name, answers), name);
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
