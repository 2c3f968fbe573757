/*
 * Reads the consumer properties file, parses the topic, partition-count and group-list setting,
 * and starts one thread per group. Each thread builds its own ConsumerHandler and runs its poll
 * loop with the configured workerNum. Entries joined by * take the first branch, which never reads
 * the partition count. A single entry takes the other branch, which starts threads only when that
 * count is above zero.
 */
package com.af.plugins.kafka.kafka_consumer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Properties;

public class ConsumerMain {

    public static void main(String[] args) throws Exception{
        Properties prop = new Properties();
        BufferedReader bufferedReader = new BufferedReader(new FileReader("src/main/java/com/af/plugins/kafka/kafka_consumer/kafka_consumer.properties"));
        prop.load(bufferedReader);
        bufferedReader.close();
        System.err.println(prop.toString());
        // Format: topic;partitionNum;group1,group2[*topic;partitionNum;groups...]
        String topicPartitionNumGroupid = prop.get("topicPartitionNumGroupid").toString();
        int workerNum = Integer.parseInt(prop.get("workerNum").toString());
        if(topicPartitionNumGroupid.contains("*")){
            String[] topicAttribute = topicPartitionNumGroupid.split("\\*");
            for(String topicAttributeEntrys:topicAttribute){
                String[] topicAttributeEntry = topicAttributeEntrys.split(";");
                // Example: kafka;3;g1,g2*logs;1;g3 starts three threads, for g1 and g2 on kafka
                // and for g3 on logs.
                for(String groupid:topicAttributeEntry[2].split(",")){
                    // These threads are non-daemon, so the JVM keeps running after main returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The handler is created inside the new thread, so its consumer is
                            // only used by that thread.
                            ConsumerHandler consumerHandler = new ConsumerHandler(groupid, topicAttributeEntry[0]);
                            consumerHandler.execute(workerNum);
                        }
                    }).start();

                }
            }
        }else {
            String[] topicAttribute = topicPartitionNumGroupid.split(";");
            System.err.println("---topicAttribute---"+topicAttribute[0]+topicAttribute[1]+topicAttribute[2]);
            String[] groups = topicAttribute[2].split(",");
            for(String groupid:groups){
                System.err.println("groupid---"+groupid);
                System.err.println("topicAttribute[1]---"+Integer.parseInt(topicAttribute[1]));
                // A count of zero or less starts no thread for that group; a count that isn't a
                // number throws NumberFormatException.
                if(Integer.parseInt(topicAttribute[1])>0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ConsumerHandler consumerHandler = new ConsumerHandler(groupid, topicAttribute[0]);
                            consumerHandler.execute(workerNum);
                        }
                    }).start();
                }
            }
        }
    }
}
