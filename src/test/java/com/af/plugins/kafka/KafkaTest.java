/*
 * Runs end-to-end checks of the Kafka consumer and producer programs against a local broker. Most
 * tests write a consumer settings file into a temporary folder and start ConsumerMain there as a
 * separate JVM whose output goes to a log file. They then send records with sendMessageSingleton,
 * poll that log until the expected lines appear, and count them. Every child process is killed
 * after each test.
 */
package com.af.plugins.kafka;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.af.plugins.kafka.kafka_consumer.ConsumerHandler;
import com.af.plugins.kafka.kafka_consumer.ConsumerMain;
import com.af.plugins.kafka.kafka_consumer.Worker;
import com.af.plugins.kafka.kafka_producer.KafkaProducerSendMessage;

/** The jobs, against the broker from stubs/kafka on localhost:9092. */
class KafkaTest {
    /**
     * This relative path is used both to read the project's settings and to place their copies
     * under each temporary root.
     */
    static final String DIR = "src/main/java/com/af/plugins/kafka/kafka_consumer/";
    static final String CREATE = "a: {\"id\":1} url: http://localhost:8080/logic/createOrder";
    /**
     * A fresh value per test makes topic and group names unique, so records left on the shared
     * broker by other runs stay unseen.
     */
    final String id = UUID.randomUUID().toString();
    final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        // Kills consumers that never exit on their own, so they stop polling before the next test
        // starts.
        processes.forEach(Process::destroyForcibly);
    }

    Process run(Class<?> main, Path dir, Path out) throws Exception {
        // Starts a new JVM with this one's java binary and classpath. Stderr is merged into the
        // same file, so one log holds all output.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        processes.add(process);
        return process;
    }

    /** Starts ConsumerMain in a folder of its own whose settings hold this topicPartitionNumGroupid; returns its output. */
    Path launch(String topicPartitionNumGroupid) throws Exception {
        Path root = Files.createTempDirectory("consumer");
        Path dir = Files.createDirectories(root.resolve(DIR));
        Properties props = new Properties();
        props.load(new FileReader(DIR + "kafka_consumer.properties"));
        props.setProperty("topicPartitionNumGroupid", topicPartitionNumGroupid);
        try (FileWriter writer = new FileWriter(dir.resolve("kafka_consumer.properties").toFile())) { props.store(writer, null); }
        // The copies sit at the same relative path under root, which run makes the child's working
        // directory, so a relative read of DIR finds them.
        Files.copy(Path.of(DIR + "logicCatalog.properties"), dir.resolve("logicCatalog.properties"));
        run(ConsumerMain.class, root, root.resolve("out.log"));
        return root.resolve("out.log");
    }

    /** Waits up to 30 s for the text to be done; returns it. */
    static String await(Callable<String> text, Predicate<String> done) throws Exception {
        // 300 rounds of 100 ms give the 30 s limit. The text is read once more after the loop, so
        // a timed-out assert still shows what arrived.
        for (int i = 0; i < 300 && !done.test(text.call()); i++) Thread.sleep(100);
        return text.call();
    }

    static int count(String text, String part) {
        // Pattern.quote treats the part literally, since CREATE holds braces and dots. Limit -1
        // keeps trailing empty pieces, so a match at the very end still counts: "x,y," split on
        // "," gives 3 pieces, so 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void oneTopicStartsAHandlerPerGroupAndEachGroupHandlesEveryRecordOnItsPool() throws Exception {
        // The settings format these tests use is topic;partitionCount;groups separated by commas,
        // with several topics joined by *.
        Path out = launch("t-" + id + ";1;a-" + id + ",b-" + id);
        sendMessageSingleton(0, "t-" + id, "{\"id\":1}**createOrder", 1);
        String log = await(() -> Files.readString(out), s -> count(s, CREATE) >= 2);
        assertEquals(2, count(log, "group.id="), log);
        assertEquals(2, count(log, CREATE));
        assertEquals(2, count(log, "\npool-"));
    }

    @Test
    void severalTopicsStartAHandlerPerGroupPerTopicAndFindEveryCatalogEntry() throws Exception {
        Path out = launch("t1-" + id + ";1;g1-" + id + "*t2-" + id + ";2;g2-" + id + ",g3-" + id);
        sendMessageSingleton(0, "t1-" + id, "{\"id\":1}**createOrder", 1);
        sendMessageSingleton(0, "t2-" + id, "{\"id\":2}**payOrder", 1);
        // t1 has one group and t2 has two, so three url lines are expected: one createOrder and
        // two payOrder.
        String log = await(() -> Files.readString(out), s -> count(s, " url: ") >= 3);
        assertEquals(3, count(log, "group.id="), log);
        assertEquals(1, count(log, CREATE));
        assertEquals(2, count(log, "a: {\"id\":2} url: http://localhost:8080/logic/payOrder"));
    }

    @Test
    void zeroPartitionsStartsNoHandler() throws Exception {
        Path out = launch("t-" + id + ";0;g-" + id);
        // The launcher must end by itself within 60 s and print no group.id line.
        assertTrue(processes.get(0).waitFor(60, TimeUnit.SECONDS), "a consumer thread keeps the launcher running");
        assertEquals(0, count(Files.readString(out), "group.id="));
    }

    @Test
    void unknownLogicNoLogicAndNullValuePrintOnlyConsumedAndShutdownStopsThePollingHandler() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Stderr is captured in memory because the handler and Workers run inside this JVM.
        System.setErr(new PrintStream(log, true));
        try {
            ConsumerHandler handler = new ConsumerHandler("g-" + id, "t-" + id);
            CompletableFuture<Void> polling = CompletableFuture.runAsync(() -> handler.execute(2));
            sendMessageSingleton(0, "t-" + id, "{\"id\":3}**unknown", 1);
            await(log::toString, s -> s.contains(" consumed "));
            handler.shutdown();
            // Waits up to 30 s for execute to return after shutdown, rethrowing anything it threw.
            polling.get(30, TimeUnit.SECONDS);
            // First a record with a null value, then one whose value has no ** logic name.
            new Worker(new ConsumerRecord<>("t", 0, 9, "k", null), Map.of()).run();
            new Worker(new ConsumerRecord<>("t", 0, 10, "k", "{\"id\":4}"), Map.of()).run();
        } finally {
            System.setErr(err);
        }
        // The three consumed lines come from the unknown-logic record and the two Worker runs, and
        // none reaches the a: output.
        assertEquals(3, count(log.toString(), " consumed "), log.toString());
        assertEquals(0, count(log.toString(), "a: "));
    }

    @Test
    void sendMessageSingletonPutsTheSameMessageOnOnePartitionBelowPartitionNum() throws Exception {
        Path out = launch("t-" + id + ";1;g-" + id);
        // The same text is sent twice with 3 partitions, so both records take the same
        // hash-derived partition.
        sendMessageSingleton(0, "t-" + id, "m", 3);
        sendMessageSingleton(0, "t-" + id, "m", 3);
        String log = await(() -> Files.readString(out), s -> count(s, " consumed ") >= 2);
        // Two records in the topic: offset 1 only where both landed
        assertTrue(Pattern.compile(" consumed [012] th message with offset: 1 ").matcher(log).find(), log);
    }

    @Test
    void producerProgramSendsAHundredMessagesToTopicKafkaAndEnds() throws Exception {
        // Runs in the project folder so the producer's relative properties path resolves. Its
        // output goes to a throwaway file.
        Process main = run(KafkaProducerSendMessage.class, Path.of("."), Files.createTempFile("producer", ".log"));
        assertTrue(main.waitFor(60, TimeUnit.SECONDS), "the producer program did not end");
        Path out = launch("kafka;5;g-" + id);
        String log = await(() -> Files.readString(out), s -> IntStream.range(0, 100).allMatch(i -> s.contains("value: aaa" + i + "\n")));
        IntStream.range(0, 100).forEach(i -> assertTrue(log.contains("value: aaa" + i + "\n"), "aaa" + i));
        // Each partition from 0 to 4 must have delivered at least one of the hundred messages.
        IntStream.range(0, 5).forEach(p -> assertTrue(log.contains(" consumed " + p + " th "), "partition " + p));
    }
}
