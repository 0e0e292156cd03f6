package com.belnonex.assimil;

import com.belnonex.assimil.annotation.Parameter;
import com.belnonex.assimil.annotation.State;
import com.belnonex.assimil.context.Context;
import com.belnonex.assimil.stubs.MetricsPrinter;
import com.belnonex.assimil.stubs.StandInSimulator;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs whole simulations against the Kafka broker on localhost:9092 (bash stubs/kafka.sh start)
 * and the stand-ins of stubs/.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class EndToEndTest {

    /** Publishes its amount under three metric names every tick, and counts ticks in a @State field. */
    public static class Publisher implements AssimilatedObject {
        /**
         * Filled from the object's parameters entry: 2 for a, 5 for b.
         */
        @Parameter double amount;
        @State int ticks;

        public void onInit(Context context) { }

        public void onTick(Context context) {
            ticks++;
            for (String name : List.of("total", "perObject", "perTick")) {
                context.outputMetrics(name, amount);
            }
        }

        public void onFinish(Context context) { }
    }

    /**
     * The suffix keeps the topics of separate runs apart; the metric named unpublished has no
     * topic entry.
     */
    static Config config(Path dir, String bootstrap, String topicSuffix) throws Exception {
        Path file = dir.resolve("config.yml");
        Files.writeString(file, String.join("\n",
                "kafka:",
                "  topics:",
                "    assimil: assimil" + topicSuffix,
                "    simulators: {sim: sim" + topicSuffix + "}",
                "    metrics: {total: total" + topicSuffix + ", perObject: perObject" + topicSuffix
                        + ", perTick: perTick" + topicSuffix + ", states: states" + topicSuffix + "}",
                "  producer: {bootstrap.servers: \"" + bootstrap + "\"}",
                "  consumer: {bootstrap.servers: \"" + bootstrap + "\", auto.offset.reset: earliest}",
                "assimil:",
                "  aligner: {timeSlice: 1, maxSteps: 3}",
                "  annotation: {state: true}",
                "  objects:",
                "    - {classPath: " + Publisher.class.getName() + ", oid: a, parameters: {amount: 2}}",
                "    - {classPath: " + Publisher.class.getName() + ", oid: b, parameters: {amount: 5}}",
                "  metrics:",
                "    total: {classPath: com.belnonex.assimil.metrics.Total}",
                "    perObject: {classPath: com.belnonex.assimil.metrics.TotalPerObject}",
                "    perTick: {classPath: com.belnonex.assimil.metrics.TotalPerTick}",
                "    states: {classPath: com.belnonex.assimil.metrics.Pass, ignoreEmpty: true}",
                "    unpublished: {classPath: com.belnonex.assimil.metrics.Total}"));
        return Config.fromYML(file.toString());
    }

    /** Runs Assimil with the stand-ins and returns the metrics records by metric name. */
    static Map<String, List<JsonNode>> run(Config config) throws Exception {
        Thread simulator = new Thread(new StandInSimulator(config, "sim", Map.of()));
        simulator.start();
        // The printer runs alongside the simulation; its result is read with a 60 second limit
        // below.
        var printed = CompletableFuture.supplyAsync(() -> {
            try {
                return MetricsPrinter.print(config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        new Assimil(config).start();
        simulator.join();
        Map<String, List<JsonNode>> byTopic = printed.get(60, TimeUnit.SECONDS);
        Map<String, List<JsonNode>> byName = new java.util.HashMap<>();
        // Records are keyed by the name on a topic's first record, because the final record of
        // each topic has a null name.
        byTopic.values().forEach(records -> byName.put(records.get(0).get("name").asText(), records));
        return byName;
    }

    static void assertPublished(Map<String, List<JsonNode>> metrics) {
        // Four topics are printed: total, perObject, perTick and states.
        assertEquals(4, metrics.size());
        for (List<JsonNode> records : metrics.values()) {
            JsonNode last = records.get(records.size() - 1);
            // Every topic ends with exactly one record carrying finished, with time -1 and no
            // name.
            assertTrue(last.get("finished").asBoolean());
            assertEquals(-1, last.get("time").asLong());
            assertTrue(last.get("name").isNull());
            assertEquals(1, records.stream().filter(r -> r.has("finished")).count());
        }
        // total arrives once with time -1: (2 + 5) × 3 ticks = 21.
        assertEquals(21.0, metrics.get("total").get(0).get("data").asDouble());
        assertEquals(-1, metrics.get("total").get(0).get("time").asLong());
        // Per object over three ticks: a gives 2 × 3 = 6 and b gives 5 × 3 = 15.
        assertEquals(Map.of("a", 6.0, "b", 15.0), Map.of(
                "a", metrics.get("perObject").stream().filter(r -> r.path("data").has("a")).findFirst().get().get("data").get("a").asDouble(),
                "b", metrics.get("perObject").stream().filter(r -> r.path("data").has("b")).findFirst().get().get("data").get("b").asDouble()));
        for (long time = 1; time <= 3; time++) {
            final long t = time;
            // Each tick sums both objects: 2 + 5 = 7.
            assertEquals(7.0, metrics.get("perTick").stream().filter(r -> r.get("time").asLong() == t)
                    .findFirst().get().get("data").asDouble());
            // Each tick yields one state record per object, and ticks equals the time because
            // Publisher counts from 1.
            assertEquals(2, metrics.get("states").stream().filter(r -> r.get("time").asLong() == t
                    && r.get("data").get("value").get("ticks").asInt() == t).count());
        }
    }

    @Test
    void runsASimulationToItsEndAndPublishesMetrics(@TempDir Path dir) throws Exception {
        // A random suffix gives this run fresh topics.
        assertPublished(run(config(dir, "localhost:9092", "-" + UUID.randomUUID())));
    }

    @Test
    void takesTopicsAndKafkaSettingsFromTheSdtLinkFile(@TempDir Path dir) throws Exception {
        // These settings point nowhere usable; the run reaches the broker only through the
        // gateways written below.
        Config config = config(dir, "localhost:1", "-unused");
        String id = UUID.randomUUID().toString();
        StringBuilder gateways = new StringBuilder("[");
        for (String gateway : List.of("source", "sink-sim", "metrics-total", "metrics-perObject",
                "metrics-perTick", "metrics-states")) {
            // Each gateway gets its own sdt- topic with the run id, broker localhost:9092 and
            // ready set to true.
            gateways.append(gateways.length() > 1 ? "," : "").append("{\"gateway\":\"").append(gateway)
                    .append("\",\"topic\":\"sdt-").append(gateway).append('-').append(id)
                    .append("\",\"kafka\":{\"bootstrap.servers\":\"localhost:9092\"},\"ready\":true}");
        }
        // The file sits at a fixed system path, so the test needs write access there; it is
        // removed in finally even when the run fails.
        Path file = Path.of("/run/sdtlink/connect-info.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, gateways.append("]"));
        try {
            Map<String, List<JsonNode>> metrics = run(config);
            assertPublished(metrics);
        } finally {
            Files.delete(file);
        }
    }
}
