package com.af.plugins.kafka.kafka_consumer;

import static com.af.plugins.kafka.kafka_producer.KafkaProducerSendMessage.sendMessageSingleton;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Needs the broker from stubs/kafka on localhost:9092. */
class ConsumerTest {
    static final String DIR = "src/main/java/com/af/plugins/kafka/kafka_consumer/";
    final String id = UUID.randomUUID().toString();
    final Admin admin = Admin.create(Map.of("bootstrap.servers", "localhost:9092"));
    Process launcher;
    Path out;

    @AfterEach
    void stop() {
        if (launcher != null) launcher.destroyForcibly();
        admin.close();
    }

    /** Starts ConsumerMain in its own JVM, in a folder whose kafka_consumer.properties has this topicPartitionNumGroupid. */
    void launch(String topicPartitionNumGroupid) throws Exception {
        Path root = Files.createTempDirectory("consumer");
        Path dir = Files.createDirectories(root.resolve(DIR));
        Properties props = new Properties();
        props.load(new FileReader(DIR + "kafka_consumer.properties"));
        props.setProperty("topicPartitionNumGroupid", topicPartitionNumGroupid);
        try (FileWriter writer = new FileWriter(dir.resolve("kafka_consumer.properties").toFile())) { props.store(writer, null); }
        Files.copy(Path.of(DIR + "logicCatalog.properties"), dir.resolve("logicCatalog.properties"));
        out = root.resolve("out.log");
        launcher = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ConsumerMain.class.getName())
                .directory(root.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** The topics of each member of the group, once every member has its assignment. */
    List<String> members(String group) throws Exception {
        List<String> topics = new ArrayList<>();
        await(() -> {
            topics.clear();
            try {
                for (MemberDescription member : admin.describeConsumerGroups(List.of(group)).all().get().get(group).members())
                    topics.add(member.assignment().topicPartitions().stream().map(TopicPartition::topic).distinct().collect(Collectors.joining(",")));
            } catch (Exception e) { return false; }
            return !topics.isEmpty() && !topics.contains("");
        });
        return topics;
    }

    static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.get(); i++) Thread.sleep(100);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void oneTopicStartsAHandlerPerGroupAndEachGroupHandlesEveryRecordOnItsPool() throws Exception {
        launch("t-" + id + ";1;a-" + id + ",b-" + id);
        assertEquals(List.of("t-" + id), members("a-" + id));
        assertEquals(List.of("t-" + id), members("b-" + id));
        sendMessageSingleton(0, "t-" + id, "{\"id\":1}**createOrder", 1);
        String line = "a: {\"id\":1} url: http://localhost:8080/logic/createOrder";
        await(() -> { try { return count(Files.readString(out), line) == 2; } catch (Exception e) { return false; } });
        String log = Files.readString(out);
        assertEquals(2, count(log, line), log);
        assertEquals(2, count(log, " consumed 0 th message"));
        assertEquals(2, count(log, "\npool-"));
    }

    @Test
    void severalTopicsStartAHandlerPerGroupPerTopic() throws Exception {
        launch("t1-" + id + ";1;g1-" + id + "*t2-" + id + ";2;g2-" + id + ",g3-" + id);
        assertEquals(List.of("t1-" + id), members("g1-" + id));
        assertEquals(List.of("t2-" + id), members("g2-" + id));
        assertEquals(List.of("t2-" + id), members("g3-" + id));
    }

    @Test
    void zeroPartitionsStartsNoHandler() throws Exception {
        launch("t-" + id + ";0;g-" + id);
        assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), "a consumer thread keeps the launcher running");
        assertFalse(Files.readString(out).contains("group.id="));
    }

    @Test
    void workersLookUpEveryCatalogEntryAndShutdownStopsThePollingHandler() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ConsumerHandler handler = new ConsumerHandler("g-" + id, "t-" + id);
            CompletableFuture<Void> polling = CompletableFuture.runAsync(() -> handler.execute(2));
            for (String message : List.of("{\"id\":1}**createOrder", "{\"id\":2}**payOrder", "{\"id\":3}**unknown"))
                sendMessageSingleton(0, "t-" + id, message, 1);
            await(() -> count(log.toString(), " consumed ") == 3);
            handler.shutdown();
            polling.get(30, TimeUnit.SECONDS);
            new Worker(new ConsumerRecord<>("t", 0, 9, "k", null), Map.of()).run();
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        assertTrue(text.contains("a: {\"id\":1} url: http://localhost:8080/logic/createOrder"), text);
        assertTrue(text.contains("a: {\"id\":2} url: http://localhost:8080/logic/payOrder"), text);
        assertEquals(4, count(text, " consumed "));
        assertEquals(2, count(text, "a: "));
    }
}
