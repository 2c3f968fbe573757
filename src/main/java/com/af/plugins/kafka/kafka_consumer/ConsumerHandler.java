/*
 * Builds one Kafka consumer for a given group and topic and hands each polled record to a bounded
 * thread pool as a Worker. The constructor first loads the logic catalog into a name-to-URL map.
 * It then loads the consumer properties from a file, sets group.id and subscribes. Afterwards one
 * thread must run execute, which polls and submits until shutdown, called from another thread,
 * wakes the consumer. The same map instance is passed to every Worker, and after construction it
 * is only read.
 */
package com.af.plugins.kafka.kafka_consumer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;

public class ConsumerHandler {
    private final KafkaConsumer<String, String> consumer;
    private ExecutorService executors;
    /**
     * Logic name to URL, filled once by readLogicUrl during construction.
     */
    private Map<String, String> map = new HashMap<>();

    public ConsumerHandler(String groupId, String topic) {
        // If the catalog file can't be read, the IOException is printed and the map stays empty,
        // so no Worker finds a URL.
        readLogicUrl();
        Properties props = new Properties();
        try {
            // The relative path is resolved against the working directory; on IOException props
            // holds only group.id below.
            BufferedReader bufferedReader = new BufferedReader(new FileReader("src/main/java/com/af/plugins/kafka/kafka_consumer/kafka_consumer.properties"));
            props.load(bufferedReader);
            bufferedReader.close();
        } catch (IOException e) {e.printStackTrace();}
        // Overrides any group.id in the file, so each handler joins the group it was created for.
        props.put("group.id",groupId);
        // Drop launcher-only settings that are not Kafka consumer configs
        if(props.get("topicPartitionNumGroupid")!=null){props.remove("topicPartitionNumGroupid");}
        if(props.get("workerNum")!=null){props.remove("workerNum");}
        System.err.println(props.toString());
        consumer = new KafkaConsumer<>(props);
        consumer.subscribe(Arrays.asList(topic));
    }

    private void readLogicUrl(){
        Properties properties = new Properties();
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader("src/main/java/com/af/plugins/kafka/kafka_consumer/logicCatalog.properties"));
            properties.load(bufferedReader);
            bufferedReader.close();
        } catch (IOException e) { e.printStackTrace();}
        // Every catalog entry, logic name to URL
        for(String logicName:properties.stringPropertyNames()){
            map.put(logicName,properties.getProperty(logicName));
        }
    }

    public void execute(int workerNum) {
        // A fixed pool of workerNum threads with a queue of 10 tasks; workerNum must be above zero
        // or the constructor throws. When every thread is busy and the queue is full,
        // CallerRunsPolicy runs the Worker on the polling thread, which pauses polling. For
        // example, with workerNum 4, at most 4 tasks run and 10 wait before the poller runs one
        // itself.
        executors = new ThreadPoolExecutor(
                workerNum, workerNum, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(10),
                new ThreadPoolExecutor.CallerRunsPolicy());

        try {
            while(true){
                // A zero timeout returns at once, so this loop spins until shutdown() wakes the
                // consumer up. Records of one partition can finish out of order across worker threads.
                ConsumerRecords<String, String> records = consumer.poll(Duration.ZERO);
                for(ConsumerRecord record:records){
                    executors.submit(new Worker(record,map));
                }
            }
        } catch (WakeupException e) {
            // Runs on the polling thread after wakeup, so the consumer is closed by the same
            // thread that used it.
            consumer.close();
        }
    }
    public void shutdown(){
        // wakeup() is the consumer's one thread-safe call: the polling thread leaves its loop and closes it
        if(consumer != null){consumer.wakeup();}
        if (executors != null){executors.shutdown();}
        try{
            // Waits up to 10 seconds for queued and running Workers; on timeout it only prints and
            // returns.
            if(executors != null && !executors.awaitTermination(10,TimeUnit.SECONDS)){
                System.out.println("Timeout.... Ignore for this case");
            }
        }catch (InterruptedException ignored){
            System.out.println("Other thread interrupted this shutdown, ignore for this case.");
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
