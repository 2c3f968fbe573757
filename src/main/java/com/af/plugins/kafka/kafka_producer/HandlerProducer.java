/*
 * Sends one string message to a Kafka topic as a Runnable task. Each run loads producer settings
 * from a properties file read relative to the working directory, opens a producer, sends a single
 * record and closes it. The record's partition is derived from the message's hash code.
 */
package com.af.plugins.kafka.kafka_producer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Sends one message to a topic, on a partition below partitionNum chosen from the message,
 * so the same message always lands on the same partition.
 */
public class HandlerProducer implements Runnable {
    private String topic;
    private int partitionNum;
    private String message;
    public HandlerProducer(String topic, int partitionNum, String message){
        this.topic=topic;
        this.partitionNum=partitionNum;
        this.message=message;
    }

    @Override
    public void run() {
        Properties props = new Properties();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("src/main/java/com/af/plugins/kafka/kafka_producer/kafka_producer.properties"));
            props.load(bufferedReader);
            bufferedReader.close();
        } catch (IOException e) {e.printStackTrace();}
        // close() waits until the record has been sent
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // floorMod keeps the partition in 0..partitionNum-1 even for a negative hashCode, e.g.
            // hash -7 with 3 partitions gives 2. A partitionNum of 0 throws ArithmeticException.
            // The record key is null.
            producer.send(new ProducerRecord<>(topic, Math.floorMod(message.hashCode(), partitionNum), null, message));
        }
    }
}
