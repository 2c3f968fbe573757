package com.af.plugins.kafka.kafka_producer;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

/** Needs the broker from stubs/kafka on localhost:9092. */
class ProducerTest {

    /** Reads the topic from its start until it holds every wanted value, or 30 s pass. */
    static List<ConsumerRecord<String, String>> read(String topic, Set<String> wanted) {
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        Set<String> missing = new TreeSet<>(wanted);
        Map<String, Object> config = Map.of("bootstrap.servers", "localhost:9092", "group.id", UUID.randomUUID().toString(), "auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            for (long end = System.currentTimeMillis() + 30_000; !missing.isEmpty() && System.currentTimeMillis() < end; ) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (wanted.contains(record.value())) records.add(record);
                    missing.remove(record.value());
                }
            }
        }
        return records;
    }

    @Test
    void sendMessageSingletonPutsTheSameMessageOnOnePartitionBelowPartitionNum() throws Exception {
        String topic = "p-" + UUID.randomUUID();
        KafkaProducerSendMessage.sendMessageSingleton(0, topic, "m", 3);
        KafkaProducerSendMessage.sendMessageSingleton(0, topic, "m", 3);
        Thread.sleep(5000);
        List<ConsumerRecord<String, String>> records = read(topic, Set.of("m"));
        assertEquals(2, records.size());
        assertEquals(records.get(0).partition(), records.get(1).partition());
        assertTrue(records.get(0).partition() < 3);
    }

    @Test
    void mainSendsAHundredMessagesToTopicKafkaAndEnds() throws Exception {
        Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), KafkaProducerSendMessage.class.getName())
                .inheritIO().start();
        boolean ended = main.waitFor(60, TimeUnit.SECONDS);
        main.destroyForcibly();
        assertTrue(ended, "the producer program did not end");
        Set<String> sent = new TreeSet<>();
        for (int i = 0; i < 100; i++) sent.add("aaa" + i);
        Set<String> received = new TreeSet<>();
        Set<Integer> partitions = new TreeSet<>();
        for (ConsumerRecord<String, String> record : read("kafka", sent)) {
            received.add(record.value());
            partitions.add(record.partition());
        }
        assertEquals(sent, received);
        assertEquals(Set.of(0, 1, 2, 3, 4), partitions);
    }
}
