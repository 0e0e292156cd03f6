/*
 * Stand-in for a consumer of Assimil's metrics: it prints every record on the config's metrics
 * topics (or the SDTLink file's metrics gateways) until each topic's final marker, then exits.
 * It is not part of assimil.
 */
package com.belnonex.assimil.stubs;

import com.belnonex.assimil.Config;
import com.belnonex.assimil.kafka.SDTLinkInfo;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/** Usage: MetricsPrinter CONFIG */
public class MetricsPrinter {

    /** Prints the records and returns them by topic, each list ending with its final marker. */
    public static Map<String, List<JsonNode>> print(Config config) throws Exception {
        Map<String, SDTLinkInfo> links = StandInSimulator.sdtlinks();
        Set<String> topics = new HashSet<>();
        HashMap<String, String> override = null;
        for (String name : config.kafka.topics.metrics.keySet()) {
            SDTLinkInfo link = links.get("metrics-" + name);
            topics.add(link != null ? link.topic : config.kafka.topics.metrics.get(name));
            override = link != null ? link.kafka : override;
        }
        Map<String, List<JsonNode>> records = new HashMap<>();
        Set<String> open = new HashSet<>(topics);
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config.kafka.asConsumerProperties(override))) {
            consumer.subscribe(topics);
            while (!open.isEmpty()) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
                    System.out.println(record.topic() + ": " + record.value());
                    JsonNode node = StandInSimulator.mapper.readTree(record.value());
                    records.computeIfAbsent(record.topic(), t -> new ArrayList<>()).add(node);
                    if (node.path("finished").asBoolean()) {
                        open.remove(record.topic());
                    }
                }
            }
        }
        return records;
    }

    public static void main(String[] args) throws Exception {
        print(Config.fromYML(args[0]));
    }
}
