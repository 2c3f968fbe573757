/*
 * Runnable for one consumed record. It prints the record, then splits its value into a JSON part
 * and a logic name. It looks that name up in the shared catalog map and, when a URL is found,
 * prints the parsed JSON with the URL.
 */
package com.af.plugins.kafka.kafka_consumer;

import com.af.plugins.JsonTools;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class Worker implements Runnable {
    private ConsumerRecord<String,String> consumerRecord;
    private Map<String,String> map;
    public Worker(ConsumerRecord record,Map map){
        this.consumerRecord=record;
        this.map=map;
    }

    @Override
    public void run() {
        System.err.println(Thread.currentThread().getName() + " consumed " + consumerRecord.partition() + " th message with offset: " + consumerRecord.offset()+ " value: " + consumerRecord.value());
        if(consumerRecord.value()!=null) {
            // Message format: json**logicName
            String[] jsonAndLogicName = consumerRecord.value().split("\\*\\*");
            // A value without ** gives an array of length 1, so url is null. For example,
            // {"a":1}**save yields the JSON text and the name save.
            String url = jsonAndLogicName.length > 1 ? map.get(jsonAndLogicName[1]) : null;
            // The JSON part is parsed even when no URL matches.
            JSONObject jsonObject = JsonTools.convertToFastJson(jsonAndLogicName[0]);
            if (url != null) {
                System.err.println("a: " + jsonObject.toString() + " url: " + url);
            }
        }
    }
}
