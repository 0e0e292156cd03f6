/*
 * Checks Config loading from YAML and the command-line lookup of the config path. The first test
 * writes a file under a conf subfolder, then checks environment substitution, defaults, relative
 * path resolution, Java serialization and aligner loading. The other tests check Kafka property
 * overrides, fresh consumer group ids, and where the config path is taken from.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.aligner.GlobalSyncAligner;
import com.belnonex.assimil.aligner.SimpleAligner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {

    @Test
    void loadsYamlWithEnvironmentVariablesAndRelativePaths(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("conf/c.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n",
                "seed: 7",
                "kafka:",
                "  topics:",
                "    assimil: \"${PATH}\"",
                "    simulators: {s1: \"t-${ASSIMIL_TEST_UNSET_VARIABLE}\"}",
                "    metrics: {m: mt}",
                "  producer: {bootstrap.servers: localhost:9092}",
                "  consumer: {auto.offset.reset: earliest}",
                "assimil:",
                "  numberOfStages: 2",
                "  aligner: {timeSlice: 5, maxSteps: 10}",
                "  annotation: {metrics: true}",
                "  objects:",
                "    - {classPath: a.B, csv: ../o.csv, oidKey: id, stage: 1}",
                "    - {classPath: a.C, oid: c1, parameters: {x: 1.5}}",
                "  metrics:",
                "    m: {classPath: com.belnonex.assimil.metrics.Pass, throttle: 3}",
                "  unknownKey: 1"));
        Config config = Config.fromYML(file.toString());

        // A set variable is replaced with its value; an unset one stays literal, as the next
        // assertion shows.
        assertEquals(System.getenv("PATH"), config.kafka.topics.assimil);
        assertEquals("t-${ASSIMIL_TEST_UNSET_VARIABLE}", config.kafka.topics.simulators.get("s1"));
        assertEquals(7, config.seed);
        assertEquals(2, config.assimil.numberOfStages);
        assertTrue(config.assimil.annotation.metrics);
        // state is not in the annotation block, so it defaults to false.
        assertFalse(config.assimil.annotation.state);
        assertEquals(5, config.assimil.aligner.getTimeSlice());
        // The second object gives no stage, so it gets 0; it also gives no oidKey and gets "oid".
        assertEquals(List.of(1, 0), config.assimil.objects.stream().map(o -> o.stage).toList());
        assertEquals("id", config.assimil.objects.get(0).oidKey);
        assertEquals("oid", config.assimil.objects.get(1).oidKey);
        assertEquals(Map.of("x", 1.5), config.assimil.objects.get(1).parameters);
        assertEquals("com.belnonex.assimil.metrics.Pass", config.assimil.metrics.get("m").getClassPath());
        assertEquals("earliest", config.kafka.asConsumerProperties(null).get("auto.offset.reset"));
        assertEquals("localhost:9092", config.kafka.asProducerProperties(null).get("bootstrap.servers"));
        // Relative paths resolve against the config file's folder: conf/../o.csv becomes
        // dir/o.csv.
        assertEquals(dir.resolve("o.csv").toString(), config.resolveRelativePath("../o.csv"));
        // Writing to a null stream still throws if any reachable field is not serializable.
        new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(config);

        // An aligner block with no classPath loads GlobalSyncAligner.
        assertInstanceOf(GlobalSyncAligner.class, config.assimil.aligner.loadAligner());
        config.assimil.aligner.put("classPath", SimpleAligner.class.getName());
        assertInstanceOf(SimpleAligner.class, config.assimil.aligner.loadAligner());
        // With stepLength "abc", SimpleAligner throws in onInit.
        config.assimil.aligner.put("stepLength", "abc");
        assertThrows(RuntimeException.class, () -> config.assimil.aligner.loadAligner().onInit(config));

        // A config path with no folder leaves a relative path as given.
        config.configFilePath = "c.yml";
        assertEquals("o.csv", config.resolveRelativePath("o.csv"));
    }

    @Test
    void kafkaOverridesWinAndGroupIdsAreFresh() {
        Config.KafkaConfigs kafka = new Config.KafkaConfigs();
        kafka.consumer = Map.of("bootstrap.servers", "localhost:1");
        kafka.producer = Map.of("bootstrap.servers", "localhost:1");
        java.util.HashMap<String, String> override = new java.util.HashMap<>(Map.of("bootstrap.servers", "localhost:2"));
        assertEquals("localhost:2", kafka.asConsumerProperties(override).get("bootstrap.servers"));
        assertEquals("localhost:2", kafka.asProducerProperties(override).get("bootstrap.servers"));
        // Two calls without an override give different group.id values, so each consumer starts a
        // new group.
        assertNotEquals(kafka.asConsumerProperties(null).get("group.id"), kafka.asConsumerProperties(null).get("group.id"));
    }

    @Test
    void configPathComesFromArgumentsThenDefault() {
        // The flag may be "-config" or "--config" at any position; its value is the next argument.
        assertEquals("a.yml", Assimil.getConfigPathFromArgsOrEnv(new String[] {"-config", "a.yml"}, "d"));
        assertEquals("b.yml", Assimil.getConfigPathFromArgsOrEnv(new String[] {"x", "--config", "b.yml"}, "d"));
        // With no value after the flag, the REACSIM_CONFIG_FILE variable is used when set,
        // otherwise the given default.
        String fallback = System.getenv("REACSIM_CONFIG_FILE") != null ? System.getenv("REACSIM_CONFIG_FILE") : "d";
        assertEquals(fallback, Assimil.getConfigPathFromArgsOrEnv(new String[] {"-config"}, "d"));
    }
}
