/*
 * Holds the YAML configuration: fromYML first replaces ${NAME} placeholders with environment
 * variables, then binds the text onto these public-field classes, ignoring unknown keys, and
 * records the file path so relative paths resolve next to it. The nested classes carry Kafka
 * client maps and topic names, the stage count, aligner choice, object and metrics definitions,
 * and annotation flags. KafkaConfigs turns its maps into Kafka client Properties with defaults,
 * and AlignerConfig creates the aligner by reflection.
 */
package com.belnonex.assimil;

import com.belnonex.assimil.aligner.Aligner;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.representer.Representer;

public class Config implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(Config.class);

    public KafkaConfigs kafka;
    public AssimilConfig assimil;
    public String configFilePath; // not set by yaml, but string is injected by fromYML method.
    /**
     * Stays 0 when the YAML omits it.
     */
    public long seed = 0;

    /**
     *  replace string '${ENV}' with ENV environment variable value
     * @param source String value
     * @return '${ENV}' replaced string
     */
    private static String replaceWithEnv(String source) {
        // Only names of letters, digits and underscore match. An unset variable is skipped, so
        // appendReplacement or appendTail later copies the placeholder through literally; e.g.
        // "${HOME}/x" with HOME=/u gives "/u/x", while "${NOPE}" stays as written.
        // quoteReplacement keeps any $ or \ in a value literal.
        Pattern p = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");
        Matcher m = p.matcher(source);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String env = m.group(1);
            String value = System.getenv(env);
            if(value == null) {
                logger.debug("unknown env:{}",env);
                continue;
            }
            m.appendReplacement(sb,Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
    public static Config fromYML(String filePath) throws IOException {
        logger.debug("loading file: {}", filePath);
        final Representer representer = new Representer(new DumperOptions());
        // Keys without a matching field are ignored instead of failing the load.
        representer.getPropertyUtils().setSkipMissingProperties(true);
        // Substitution runs on the raw text before parsing, so a variable's value is read as YAML.
        String ymlString = replaceWithEnv(Files.readString(Path.of(filePath)));
        Yaml yaml = new Yaml(representer);
        Config config = yaml.loadAs(ymlString, Config.class);
        config.configFilePath = filePath;
        return config;
    }

    /**
     * Throws NullPointerException if kafka, topics or simulators is absent from the YAML.
     */
    public Set<String> getSimulatorNames() { return kafka.topics.simulators.keySet(); }
    /**
     * Relative paths resolve against the config file's directory, e.g. config "/a/b/c.yml" and
     * "../d.csv" give "/a/d.csv"; a config file named without a directory leaves the path relative
     * to the working folder.
     */
    public String resolveRelativePath(String path) {
        // Null when the Config was not built by fromYML, in which case paths are returned
        // unchanged.
        if(configFilePath == null) {
            return path;
        }
        return Paths.get(configFilePath).resolveSibling(path).normalize().toString();
    }
    public static class KafkaConfigs implements Serializable{
        public TopicConfigs topics;
        public Map<String, String> producer;
        public Map<String, String> consumer;

        /**
         * The YAML consumer map is copied first, then defaults fill only missing keys, with a
         * fresh random group id on each call unless one is configured; override entries are
         * applied last and beat both.
         */
        public java.util.Properties asConsumerProperties(java.util.HashMap<String,String> override) {
            java.util.Properties props = new java.util.Properties();
            props.putAll(consumer);
            props.putIfAbsent("group.id", UUID.randomUUID().toString());
            props.putIfAbsent("key.deserializer", StringDeserializer.class);
            props.putIfAbsent("value.deserializer", StringDeserializer.class);
            if(override!=null) {
                props.putAll(override);
            }
            return props;
        }
        /**
         * Defaults are Long keys and String values; as for the consumer, override entries are
         * applied last.
         */
        public java.util.Properties asProducerProperties(java.util.HashMap<String,String> override) {
            java.util.Properties props = new java.util.Properties();
            props.putAll(producer);
            props.putIfAbsent("key.serializer", LongSerializer.class);
            props.putIfAbsent("value.serializer", StringSerializer.class);
            if(override!=null) {
                props.putAll(override);
            }
            return props;
        }
    }

    public static class TopicConfigs implements Serializable {
        public String assimil;
        public Map<String, String> simulators;
        public Map<String, String> metrics;
    }

    public static class AssimilConfig implements Serializable {
        /**
         * Stays 1 when the YAML omits it.
         */
        public int numberOfStages = 1;

        public AlignerConfig aligner;

        public List<ObjectConfig> objects;

        public Map<String, MetricsConfig> metrics;
        public AnnotationConfig annotation;
    }

    public static class AlignerConfig extends HashMap<String, Object> {
        public AlignerConfig() {
        }

        public AlignerConfig(Map<String, String> map) {
            super(map);
        }

        /**
         * Without classPath the GlobalSyncAligner class is used; the class needs an accessible
         * no-argument constructor, and any reflection failure is wrapped in a RuntimeException.
         */
        public Aligner loadAligner() {
            String path = getOrDefault("classPath","com.belnonex.assimil.aligner.GlobalSyncAligner").toString();
            try {
                Class<?> cls = Class.forName(path);
                return (Aligner) cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public long getTimeSlice() {
            // String.valueOf accepts a YAML number or string, so 10 and "10" both give 10; a
            // missing key gives 1, and non-numeric text throws NumberFormatException.
            return Long.parseLong(String.valueOf(getOrDefault("timeSlice", "1")));
        }
    }

    public static class ObjectConfig implements Serializable {
        public String classPath;
        public int stage = 0;
        public String csv; // path to csv
        public String oidKey = "oid"; // key of oid
        public String oid;
        public Map<String, Object> parameters;
    }

    public static class MetricsConfig extends HashMap<String, Object> {
        public String getClassPath() {
            // Throws NullPointerException when the entry has no classPath.
            return get("classPath").toString();
        }
    }

    public static class AnnotationConfig implements Serializable {
        public boolean metrics;
        public boolean state;
    }
}
