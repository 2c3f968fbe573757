/*
 * Each call submits one HandlerProducer task on a new fixed-size pool. main makes 100 such calls,
 * with messages aaa0 to aaa99, topic kafka and partition count 5.
 */
package com.af.plugins.kafka.kafka_producer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KafkaProducerSendMessage {
    public static void sendMessageSingleton(int threads, String topic, String message, int partitionNum) {
        // Zero falls back to 20. Only one task is submitted, so only one pool thread is started.
        if(threads==0){threads=20;}
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            //休眠1ms
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        executor.submit(new HandlerProducer(topic, partitionNum, message));
        // The submitted task still runs; the pool's thread then ends
        executor.shutdown();
    }

    public static void main(String[] args) throws Exception {
        String message = "aaa";
        for(int i=0;i<100;i++)
            sendMessageSingleton(20,"kafka",message+i,5);
    }
}
