/*
 * Checks the plug-in end to end through real MQTT: each test writes a config.yml, loads the
 * compiled plug-in into a fresh org.bukkit Server, drives joins, chats and quits on it, and reads
 * what the plug-in publishes and logs. One broker and one console queue are static and shared by
 * all tests, while the tester client, the per-topic queues and the plug-in folder are new for each
 * test. The tester subscribes to every topic in connectTester before the test body calls start, so
 * nothing the plug-in publishes after loading is missed. next and awaitLog wait up to ten seconds
 * and consume what they read, so tests must drain earlier messages before checking later ones.
 */
package com.talvevo.chatbridge;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs ChatBridge as the stand-in server loads it, against Moquette on localhost; a test client watches the topics.
public class ChatBridgeTest {
    /**
     * Must match the port given to Moquette in startBroker; start also writes it into each
     * config.yml as the plug-in's broker address.
     */
    private static final String BROKER = "tcp://127.0.0.1:18830";
    /**
     * Static because the handler feeding it is added once for the class; connectTester clears it,
     * and reconnectsWhenTheBrokerIsBack calls connectTester again, which clears it mid-test too.
     */
    private static final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private static io.moquette.broker.Server broker;
    /**
     * Filled from the tester's callback thread and read from the test thread, hence the concurrent
     * map; queue creates an entry on first use by either side, so a poll that starts before the
     * message arrives waits on the same queue the callback fills.
     */
    private final Map<String, BlockingQueue<MqttMessage>> received = new ConcurrentHashMap<>();
    private MqttClient tester;
    private Server server;
    /**
     * A new folder per test, so the ChatBridge folder does not exist on a test's first start and
     * mkdirs succeeds, letting start write the config.
     */
    @Rule
    public TemporaryFolder plugins = new TemporaryFolder();

    @BeforeClass
    public static void watchConsoleAndStartBroker() throws Exception {
        // Added to the root logger, so records from the server's and the plug-in's named loggers
        // reach it through their parents; only the raw message is kept, without level or logger
        // name, which is why awaitLog compares exact text.
        Logger.getLogger("").addHandler(new Handler() {
            public void publish(LogRecord record) { console.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        startBroker();
    }

    /**
     * Also restarts the broker after stopServer in reconnectsWhenTheBrokerIsBack; persistence is
     * switched off, so the broker keeps its state in memory only.
     */
    private static void startBroker() throws Exception {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "18830");
        config.setProperty("persistence_enabled", "false");
        broker = new io.moquette.broker.Server();
        broker.startServer(config);
    }

    @Before
    public void connectTester() throws Exception {
        console.clear();
        // A QoS 2 subscription to # catches every topic the plug-in uses, including out, list and
        // player feed topics.
        tester = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        tester.connect();
        tester.subscribe("#", 2, (topic, message) -> queue(topic).add(message));
    }

    @After
    public void stop() throws Exception {
        // Null when the test has already stopped the server and cleared the field, so the server
        // is not stopped twice.
        if (server != null)
            server.stop();
        tester.disconnect();
    }

    private void start(String serverName) throws Exception {
        File folder = new File(plugins.getRoot(), "ChatBridge");
        // With a null name nothing is written and the plug-in creates its own config;
        // unsetServerNameIsRefused then finds that file holding serverName: noServerName.
        if (serverName != null && folder.mkdirs())
            Files.write(new File(folder, "config.yml").toPath(),
                ("serverName: " + serverName + "\nserverIp: 127.0.0.1\nbroker: " + BROKER + "\n").getBytes());
        server = new Server();
        // target/classes is loaded as a class folder, so the plug-in classes and plugin.yml must
        // be built there first; load returns only after onEnable has run on the server's main
        // thread.
        server.load(new File("target/classes"), plugins.getRoot());
    }

    private BlockingQueue<MqttMessage> queue(String topic) {
        return received.computeIfAbsent(topic, t -> new LinkedBlockingQueue<>());
    }

    private static JSONObject json(MqttMessage message) throws Exception {
        return (JSONObject) new JSONParser().parse(new String(message.getPayload()));
    }

    /**
     * Returns the oldest unread message on the topic or fails after ten seconds, so an earlier
     * message left on a topic is what a later check gets.
     */
    private JSONObject next(String topic) throws Exception {
        MqttMessage message = queue(topic).poll(10, SECONDS);
        assertNotNull("nothing on " + topic, message);
        return json(message);
    }

    /**
     * Also consumes the join announcement from alpha/out, the topic used for serverName Alpha.
     */
    private JSONObject join(String player) throws Exception {
        server.join(player);
        return next("alpha/out");
    }

    private void send(String payload) throws Exception {
        tester.publish("alpha/in", payload.getBytes(), 1, false);
    }

    /**
     * A new client subscribing now gets only what the broker retained for the topic; null after
     * two seconds means nothing is retained.
     */
    private MqttMessage retained(String topic) throws Exception {
        BlockingQueue<MqttMessage> copies = new LinkedBlockingQueue<>();
        MqttClient late = new MqttClient(BROKER, MqttClient.generateClientId(), new MemoryPersistence());
        late.connect();
        late.subscribe(topic, 2, (t, message) -> copies.add(message));
        MqttMessage copy = copies.poll(2, SECONDS);
        late.disconnect();
        return copy;
    }

    private static boolean connected(String clientId) {
        return broker.listConnectedClients().stream().anyMatch(c -> c.getClientID().equals(clientId));
    }

    /**
     * Drops every line until the wanted one, so lines logged before it are lost to later calls,
     * and awaiting the same text twice needs it to be logged twice.
     */
    private static void awaitLog(String line) throws Exception {
        for (String logged; (logged = console.poll(10, SECONDS)) != null; )
            if (logged.equals(line))
                return;
        fail("not logged: " + line);
    }

    @Test
    public void unsetServerNameIsRefused() throws Exception {
        start(null);
        awaitLog("You have not setup the ServerName for the xaHChat Social network plugin");
        File config = new File(plugins.getRoot(), "ChatBridge/config.yml");
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("serverName: noServerName"));
        // The config is deleted and the name written explicitly to show that naming the server
        // noServerName is still refused: nothing on its out topic and no client with that id.
        server.stop();
        config.delete();
        start("noServerName");
        server.join("alice");
        assertNull(queue("noservername/out").poll(1, SECONDS));
        assertFalse(connected("noServerName"));
    }

    @Test
    public void connectsWithTheServerNameAsClientId() throws Exception {
        start("Alpha");
        // Up to 100 checks at 100 ms each, about ten seconds, because the client id may show up at
        // the broker after start returns.
        for (int i = 0; i < 100 && !connected("Alpha"); i++)
            Thread.sleep(100);
        assertTrue(connected("Alpha"));
    }

    @Test
    public void listsTheServerRetained() throws Exception {
        start("Alpha");
        join("alice");
        // Drains the live copy of the listing so that retained checks only what a late subscriber
        // is given.
        next("alpha/list");
        MqttMessage copy = retained("alpha/list");
        // A subscriber receives at the lower of the publish and subscription QoS, so 2 on a QoS 2
        // subscription shows the listing was published at QoS 2.
        assertEquals(2, copy.getQos());
        JSONObject listing = json(copy);
        // json-simple parses whole numbers as Long, hence the L suffixes in every messageType
        // check.
        assertEquals(4L, listing.get("messageType"));
        assertEquals("Alpha", listing.get("serverName"));
        assertEquals("", listing.get("serverPassword"));
        assertEquals("127.0.0.1", listing.get("serverIp"));
        assertNotNull(listing.get("timestamp"));
    }

    @Test
    public void joinGoesOutAndToTheFeed() throws Exception {
        start("Alpha");
        JSONObject out = join("alice");
        assertEquals(2L, out.get("messageType"));
        assertEquals("alice", out.get("player"));
        assertEquals("Alpha", out.get("serverName"));
        assertEquals("alice has joined the server(Alpha[127.0.0.1])", out.get("message"));
        // JSONObject equality is map equality, so the feed copy must match the out message in
        // every field.
        assertEquals(out, next("alice/feed"));
    }

    @Test
    public void quitGoesOutAndToTheFeed() throws Exception {
        start("Alpha");
        join("alice");
        // Drains the join's feed copy so that the next read of alice/feed gets the quit message.
        next("alice/feed");
        server.quit("alice");
        JSONObject out = next("alpha/out");
        assertEquals(2L, out.get("messageType"));
        assertEquals("alice has left the server(Alpha[127.0.0.1])", out.get("message"));
        assertEquals(out, next("alice/feed"));
    }

    @Test
    public void chatGoesOutWithSingleQuotes() throws Exception {
        start("Alpha");
        join("alice");
        server.chat("alice", "say \"hi\"");
        JSONObject out = next("alpha/out");
        assertEquals(0L, out.get("messageType"));
        assertEquals("alice", out.get("player"));
        // The double quotes typed in chat are sent out as single quotes.
        assertEquals("say 'hi'", out.get("message"));
        assertTrue(out.get("messageId").toString().matches("[0-9A-F]{40}"));
    }

    @Test
    public void messageInIsBroadcastAndEchoed() throws Exception {
        start("Alpha");
        join("alice");
        // Published at QoS 1 and not retained on the plug-in's inbound topic.
        send("{\"messageType\":0,\"sender\":\"carol\",\"message\":\"hello\"}");
        awaitLog("[xaHChat] carol: hello");
        JSONObject out = next("alpha/out");
        assertEquals("carol", out.get("player"));
        assertEquals("hello", out.get("message"));
        assertEquals(0L, out.get("messageType"));
    }

    @Test
    public void playerListCommandIsAnswered() throws Exception {
        start("Alpha");
        join("alice");
        join("bob");
        send("{\"messageType\":1,\"message\":\".plist\"}");
        JSONObject out = next("alpha/out");
        assertEquals(5L, out.get("messageType"));
        // Names come in join order because the server keeps players in a LinkedHashMap.
        assertEquals("alice; bob", out.get("message"));
    }

    @Test
    public void otherCommandsAreIgnoredAndAnEmptyServerListsNobody() throws Exception {
        start("Alpha");
        join("alice");
        server.quit("alice");
        // join only drained the join message, so the quit message is drained here before the
        // command reply is read.
        next("alpha/out");
        send("{\"messageType\":1,\"message\":\".who\"}");
        send("{\"messageType\":1,\"message\":\".PLIST\"}");
        // Exactly one of the two commands may be answered, with an empty list since alice has
        // left; the poll below fails the test if a second reply follows.
        JSONObject out = next("alpha/out");
        assertEquals(5L, out.get("messageType"));
        assertEquals("", out.get("message"));
        assertNull(queue("alpha/out").poll(1, SECONDS));
    }

    @Test
    public void badMessagesAreLoggedAndTheBridgeGoesOn() throws Exception {
        start("Alpha");
        join("alice");
        send("no json");
        awaitLog("Message Receive failed.");
        send("{\"message\":\"no type\"}");
        // The second awaitLog needs a fresh line because the first consumed the earlier one.
        awaitLog("Message Receive failed.");
        send("{\"messageType\":0,\"sender\":\"carol\",\"message\":\"still here\"}");
        assertEquals("still here", next("alpha/out").get("message"));
    }

    @Test
    public void disableClearsTheListingAndDisconnects() throws Exception {
        start("Alpha");
        join("alice");
        next("alpha/list");
        server.stop();
        server = null;
        // An empty retained payload clears a topic's retained message under MQTT, which the null
        // from retained below confirms; the field is cleared so stop does not stop the server
        // again.
        assertEquals(0, queue("alpha/list").poll(10, SECONDS).getPayload().length);
        assertNull(retained("alpha/list"));
        // The client is read from the plug-in class's static field, which still holds it after
        // disable.
        assertFalse(ChatBridge.mClient.isConnected());
    }

    @Test
    public void reconnectsWhenTheBrokerIsBack() throws Exception {
        start("Alpha");
        join("alice");
        broker.stopServer();
        awaitLog("Disconnected from the host");
        startBroker();
        // The tester lost its connection with the old broker and must reconnect and resubscribe;
        // this also clears the console queue.
        connectTester();
        assertEquals("bob", join("bob").get("player"));
        send("{\"messageType\":0,\"sender\":\"carol\",\"message\":\"back\"}");
        assertEquals("back", next("alpha/out").get("message"));
    }
}
