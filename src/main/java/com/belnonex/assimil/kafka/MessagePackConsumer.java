package com.belnonex.assimil.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnonex.assimil.message.IncomingMessagePack;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessagePackConsumer accepts and deserializes a message sent to the simulator object;
 * a MessagePackConsumer instance is generated in a simulator object
 */
public class MessagePackConsumer implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(MessagePackConsumer.class);

    /** the topic of Kafka for this simulator object */
    private final String topic;
    /** ObjectMapper */
    private final ObjectMapper mapper = new ObjectMapper();
    /** the Kafka consumer client */
    private final KafkaConsumer<String, String> consumer;

    public MessagePackConsumer(String topic, Properties props) {
        this.topic = topic;
        this.consumer = new KafkaConsumer<>(props);
    }

    public void open() {
        consumer.subscribe(List.of(topic));
    }

    /** 
     * make Object based on a string message received
     * @return List of IncomingMessagePack of the received message
     */
    public List<IncomingMessagePack> poll() {
        // Waits up to 100 ms, so an empty list is returned when nothing arrives in time.
        ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(100));
        List<IncomingMessagePack> messages = new ArrayList<>();

        for (ConsumerRecord<String, String> record : records) {
            try {
                // Records that fail to deserialize are logged and dropped, so one bad record does
                // not lose the rest of the batch.
                IncomingMessagePack message =
                    mapper.readValue(record.value(),
                                     IncomingMessagePack.class);
                
                // Each message is fixed up before it is returned to callers.
                message.fixSimulator();
                messages.add(message);
            } catch (JsonProcessingException e) {
                logger.error("failed to deserialize message from topic {}", topic);
            }
        }
        return messages;
    }
    
    public void close() {
        consumer.close();
    }
}
