/*
 * Turns outgoing message packs and metrics into JSON and sends them to one Kafka topic, one record
 * per message. Each publish call runs its work through CompletableFuture.runAsync, so sending
 * happens off the caller's thread, and the returned future completes once that call's records have
 * been passed to send. A pack holding several messages is split into single-message packs. Metrics
 * data that is a Collection or Map is split into one record per element or entry. All records take
 * their keys from one shared counter, so keys keep rising across both publish methods.
 */
package com.belnonex.assimil.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnonex.assimil.message.Message;
import com.belnonex.assimil.message.OutgoingMessagePack;
import com.belnonex.assimil.message.OutgoingMetrics;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessagePackProducer creates and sends a string message to the backend;
 * a MessagePackProducer instance is generated in a simulator object
 */
public class MessagePackProducer implements Closeable {
    private static final Logger logger = LoggerFactory.getLogger(MessagePackProducer.class);

    /** ObjectMapper */
    private static final ObjectMapper mapper = new ObjectMapper();
    /** the topic of Kafka for this simulator object */
    private final String topic;
    /** the Kafka producer client */
    private final KafkaProducer<Long, String> producer;
    /**
     * Starts at 1 and is incremented before each use, so the first record sent gets key 2 and
     * every later record gets the next integer.
     */
    private final AtomicLong keyCount = new AtomicLong(1);

    public MessagePackProducer(String topic, Properties props) {
        this.topic = topic;
        this.producer = new KafkaProducer<>(props);
    }

    public String getTopic() { return topic; }

    public void open() {
    }

    /**
     * create a string based on the Object for a message
     * @param message OutgoingMessagePack entity
     * @return a future for adding parallel processing
     */
    public CompletableFuture<Void> publish(OutgoingMessagePack message) {
        // Sending runs asynchronously; keyCount is shared by these tasks, so it counts atomically.
        return CompletableFuture.runAsync(() -> {
                try {
                    int total = message.messages.size();
                    // An empty pack is still sent once, whole, instead of producing no record at
                    // all.
                    if (total == 0) {
                        String value = mapper.writeValueAsString(message);
                        producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));
                    } else {
                        // send messages one by one
                        for (Message m : message.messages) {
                            // Each copy keeps the original header fields and passes 1 and the
                            // original count, so a pack of 3 messages yields 3 records that each
                            // carry 1 and 3.
                            OutgoingMessagePack one =
                                new OutgoingMessagePack(message.simulator,
                                                        message.time,
                                                        Arrays.asList(m), 
                                                        message.nextTime, message.hasNext,
                                                        1, total);
                            String value = mapper.writeValueAsString(one);
                            producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));
                        }
                    }
                    logger.debug("send {} messges to {}", total, message.simulator);
                } catch (JsonProcessingException e) {
                    logger.error("failed to serialize message to simulator {}", message.simulator);
                } catch (InterruptException e) {
                    logger.error("failed to send message to simulator {}", message.simulator);
                }
            });
    }

    /**
     * The casts to raw Collection and Map below are what trigger the unchecked warnings silenced
     * here.
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Void> publish(OutgoingMetrics message) {
        return CompletableFuture.runAsync(() -> {
                try {
                    // if we have to expose the data of a Collection-type object, split it
                    if (message.data instanceof Collection) {
                        Collection col = (Collection)message.data;
                        // An empty collection still sends one record with null data, so the metric
                        // name is emitted even when it has no elements.
                        if (col.isEmpty()) {
                            OutgoingMetrics one =
                                new OutgoingMetrics(message.name, message.time, null);
                            String value = mapper.writeValueAsString(one);
                            producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));                               
                        } else {
                            for (Object data : col) {
                                OutgoingMetrics one =
                                    new OutgoingMetrics(message.name, message.time, data);
                                        
                                String value = mapper.writeValueAsString(one);
                                producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));                               
                            }
                        }
                        // if we have to expose the data of a Map-type object, split it
                    } else if (message.data instanceof Map) {
                        Map map = (Map)message.data;
                        // Each Map.Entry becomes the data of its own record; for example, a map
                        // with keys a and b yields two records. Unlike an empty collection, an
                        // empty map produces no record.
                        for (Object data : map.entrySet()) {
                            OutgoingMetrics one =
                                new OutgoingMetrics(message.name, message.time, data);
                                    
                            String value = mapper.writeValueAsString(one);
                            producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));
                        }
                    } else {
                        // Any other data, including null, is sent as the metrics object itself in
                        // a single record.
                        String value = mapper.writeValueAsString(message);
                        producer.send(new ProducerRecord<Long, String>(topic, keyCount.incrementAndGet(), value));
                    }
                } catch (JsonProcessingException e) {
                    logger.error("failed to serialize metrics message {}", 
                                 message.name);
                } catch (InterruptException e) {
                    logger.error("failed to send metrics message {}", 
                                 message.name);
                }
            });
    }
    
    /**
     * KafkaProducer.close waits for records already handed to send before it releases the client.
     */
    public void close() {
        producer.close();
    }
}
