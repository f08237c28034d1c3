/*
 * Bridges in-game chat, joins and quits of a Bukkit server to an MQTT broker, and brings messages
 * from the broker back into the game. Event handlers turn each event into a JSON record and add it
 * to a blocking deque, so the game threads never wait on the network. One background thread takes
 * records from the deque, makes sure the client is connected, publishes a retained server listing
 * before its first send, and then publishes the record. Payloads arriving on the server's "in"
 * topic are either broadcast in game and echoed on the "out" topic, or answered with a player list
 * when they carry the ".plist" command.
 */
package com.talvevo.chatbridge;

import java.security.MessageDigest;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChatBridge extends JavaPlugin implements Listener {
    /**
     * Holds a default only until onEnable replaces it with the "broker" value from the config.
     */
    String mBroker = "tcp://broker.example:1883";
    // Queue for messages so as to not block game
    private class Message {
        /**
         * Pairs a payload with its topic, so the sender thread knows where each queued record
         * goes.
         */
        public MqttMessage message;
        public String topic;

        public Message(MqttMessage msg, String t) {
            message = msg;
            topic = t;
        }
    }
    /**
     * Keeps the sender loop running; onDisable sets it to false so the loop ends after its current
     * pass.
     */
    private boolean enabled = false;
    /**
     * Event handlers and the command reply add at the tail and the sender thread takes from the
     * head; a failed publish is put back at the head, so sending order is kept across broker
     * outages.
     */
    private BlockingDeque<Message> messages = new LinkedBlockingDeque<>();
    /**
     * Becomes true only after a listing publish succeeds; while it is false, listServer tries
     * again before each queued send.
     */
    private Boolean hasListed = false;

    private Thread runner;
    /**
     * Config values are read lazily and then cached; a null cache means "not read yet", so a key
     * missing from the config is read again on every call.
     */
    private String _servername = null;
    private String _password = null;
    private String _ip = null;

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so n bytes give 2n
     * characters and an empty array gives an empty string; e.g. byte -81 gives v = 175, 175 >>> 4
     * = 10 gives 'A' and 175 & 0x0F = 15 gives 'F', so the result is "AF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking removes sign extension; without it a negative byte would give a negative or
            // out-of-range index into hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * The server name is also the MQTT client id and the prefix of every topic this server uses.
     */
    private String getServerName() {
        if (_servername != null)
            return _servername;
        _servername = getConfig().getString("serverName");
        return _servername;
    }
    private String getServerPassword() {
        if (_password != null)
            return _password;
        _password = getConfig().getString("serverPassword");
       return _password;
    }
    private String getServerIP() {
        if (_ip != null)
            return _ip;
        _ip = getConfig().getString("serverIp");
        return _ip;
    }
    /**
     * Topics are the lower-cased server name plus a suffix, e.g. a server named "Lobby" uses
     * "lobby/out", "lobby/list" and "lobby/in".
     */
    private String getTopicOut() { return getServerName().toLowerCase()+"/out"; }
    private String getTopicList() { return getServerName().toLowerCase()+"/list"; }
    private String getTopicIn() { return getServerName().toLowerCase()+"/in"; }

    @Override
    public void onDisable() {
        // Close with clearing list
        enabled = false;
        // The interrupt wakes the sender thread if it is blocked in take(); it logs the
        // interruption and then sees that enabled is false.
        if (runner != null)
            runner.interrupt();
        try {
            if (mClient != null && mClient.isConnected()) {
                // an empty retained payload clears the retained listing
                mClient.getTopic(getTopicList()).publish(new byte[0], 1, true);
                mClient.disconnect();
            }
        } catch (MqttException ex) { }
    }

    @Override
    public void onEnable() {
        // Writes the bundled default config when none exists, so the getString calls below have
        // values to read.
        saveDefaultConfig();
        mBroker = getConfig().getString("broker");
        // "noServerName" is the config value that means no name has been set; in that case the
        // plugin disables itself and never registers listeners or starts the sender thread.
        if (getServerName().equals("noServerName")) {
            getLogger().severe("You have not setup the ServerName for the xaHChat Social network plugin");
            getServer().getPluginManager().disablePlugin(this);
        } else {
            getServer().getPluginManager().registerEvents(this, this);
            enabled = true;
            runner = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Connecting before the loop subscribes to the "in" topic right away, rather
                    // than waiting for the first outgoing message.
                    connect();
                    while (enabled){
                        Message msg = null;
                        try {
                            // wait for a message
                            msg = messages.take();
                            // Does nothing when the client is already connected; otherwise it
                            // rebuilds the client before this send.
                            connect();

                            // incase the packet never reached be safe and try again
                            listServer();
                            // The message keeps its own QoS and retained flags; the event records
                            // use the library defaults.
                            mClient.getTopic(msg.topic).publish(msg.message);
                        } catch (InterruptedException e) {
                            getLogger().severe("Sending Thread Interrupted");
                        } catch (MqttPersistenceException e) {
                            getLogger().severe("Public Failed " + e.getMessage());
                        } catch (MqttException e) {
                            getLogger().severe("Public Failed " + e.getMessage());
                            // keep the message and try again in a while, as the broker may be back
                            messages.addFirst(msg);
                            try { Thread.sleep(5000); } catch (InterruptedException ie) { }
                        }
                    };
                }
            });
            runner.start();
        }
    }
    static MemoryPersistence persistence;
    static MqttClient mClient;
    // data types
    static int TYPE_NORMAL = 0;
    static int TYPE_COMMAND = 1;
    static int TYPE_FEED = 2;
    static int TYPE_SERVER = 3;
    static int TYPE_SUBLIST = 4;
    static int TYPE_PLAYERLIST = 5;

    /**
     * Publishes the server's name, password, IP and a timestamp as a retained QoS 2 message on the
     * list topic, so later subscribers still receive it; onDisable clears it with an empty
     * retained payload. If the publish fails, hasListed stays false and the next send tries again.
     */
    private void listServer() {
        if (!hasListed) {
            try {
                JSONObject reg = new JSONObject();
                reg.put("messageType", TYPE_SUBLIST);
                reg.put("serverName", getServerName());
                reg.put("serverPassword", getServerPassword());
                reg.put("serverIp", getServerIP());
                reg.put("timestamp", System.currentTimeMillis());
                MqttMessage regmsg = new MqttMessage(reg.toJSONString().getBytes());
                regmsg.setQos(2);
                regmsg.setRetained(true);
                mClient.getTopic(getTopicList()).publish(regmsg);
                hasListed = true;
            }catch (MqttException ex) {
                getLogger().log(Level.SEVERE, "MqttException: Could not connect to the broker", ex );
                getLogger().log(Level.SEVERE, "MqttException: Could not connect to the broker", ex.getCause());
                getLogger().log(Level.SEVERE, "Could not connect Reason code: " +ex.getReasonCode());
            }
        }
    }
    private boolean isConnected() { return mClient != null && mClient.isConnected(); }
    /**
     * Synchronized because both the sender thread and the client's connection-lost callback call
     * it. A session that is not clean lets the broker keep this client id's subscription and
     * pending messages across reconnects. The callback is set before connect, so messages that
     * arrive right after subscribing are handled.
     */
    private synchronized void connect() {
        try {
            if (!isConnected()) {
                // The old client is closed before it is replaced, so only one client exists under
                // this server's client id.
                if (mClient != null)
                    mClient.close();
                persistence = new MemoryPersistence();
                mClient = new MqttClient(mBroker, getServerName(), persistence);
                MqttConnectOptions opt = new MqttConnectOptions();
                opt.setCleanSession(false);
                opt.setUserName("YOUR_MQTT_USERNAME");
                opt.setPassword("YOUR_MQTT_PASSWORD".toCharArray());
                mClient.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable throwable) {
                        getServer().getLogger().warning("Disconnected from the host");
                        // Reconnects right away from the callback thread instead of waiting for
                        // the next queued message.
                        connect();
                    }
                    @Override
                    public void messageArrived(String topic, MqttMessage msg) {
                        try {
                            final JSONParser parser = new JSONParser();
                            // The payload must be a JSON object with a numeric "messageType"; a
                            // missing field or bad JSON throws and ends in the catch below.
                            final JSONObject in_json = (JSONObject)parser.parse(new String(msg.getPayload()));
                            // build message
                            if(Integer.parseInt(in_json.get("messageType").toString()) != TYPE_COMMAND) {
                                // send it to the server
                                getServer().getScheduler().callSyncMethod(ChatBridge.this, new Callable<Void>() {
                                    public Void call() throws Exception {
                                        Bukkit.broadcastMessage(ChatColor.GREEN + "[" + ChatColor.WHITE + "xaHChat" + ChatColor.GREEN + "] " + ChatColor.GREEN + in_json.get("sender") + ": " + ChatColor.WHITE +in_json.get("message"));
                                        return null;
                                    }
                                });

                                // echo the message back out on the server's out topic
                                final JSONObject json = new JSONObject();
                                json.put("sender", "xahchatPlugin");
                                json.put("isServer", true);
                                json.put("serverName", getServerName());
                                json.put("player", in_json.get("sender"));
                                json.put("message", in_json.get("message"));
                                json.put("messageId", in_json.get("messageId"));
                                json.put("messageType", in_json.get("messageType"));
                                json.put("timestamp", in_json.get("timestamp"));
                                mClient.getTopic(getTopicOut()).publish(new MqttMessage(json.toJSONString().getBytes()));
                            } else if(Integer.parseInt(in_json.get("messageType").toString()) == TYPE_COMMAND) {
                                // allow these commands
                                if (in_json.get("message").toString().toLowerCase().equals(".plist")) {
                                    // get() blocks the callback thread until the main thread has
                                    // built the list; names are joined with "; ", e.g. Ann and Bo
                                    // give "Ann; Bo", and no players gives "".
                                    String players = getServer().getScheduler().callSyncMethod(ChatBridge.this, new Callable<String>() {
                                        public String call() throws Exception {
                                            final StringBuilder retval = new StringBuilder();
                                            final Player[] players = getServer().getOnlinePlayers();
                                            if (players.length == 0)
                                                return "";
                                            for (int i = 0; i < players.length - 1; i++)
                                                retval.append(players[i].getName() + "; ");
                                            retval.append(players[players.length - 1].getName());
                                            return retval.toString();
                                        }
                                    }).get();
                                    // reply with the player list
                                    final JSONObject json = new JSONObject();
                                    json.put("sender", "xahchatPlugin");
                                    json.put("isServer", true);
                                    json.put("message", players);
                                    json.put("messageId", generateMessageId(players));
                                    json.put("serverName", getServerName());
                                    json.put("messageType", TYPE_PLAYERLIST);
                                    json.put("timestamp", System.currentTimeMillis());
                                    final MqttMessage message = new MqttMessage(json.toJSONString().getBytes());
                                    // The reply goes through the queue, so the sender thread
                                    // publishes it after any records already waiting.
                                    messages.add(new Message(message, getTopicOut()));
                                }
                            }
                        }catch (Exception ex) {
                            // Any failure in parsing or handling is logged, and that incoming
                            // message is dropped.
                            getServer().getLogger().log(Level.SEVERE, "Message Receive failed.", ex);
                        }
                    }
                    @Override
                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                    }
                });
                mClient.connect(opt);
                // Subscribes with the library's default QoS.
                mClient.subscribe(getTopicIn());
            }
        }catch (MqttException ex) {
            getLogger().log(Level.SEVERE, "MqttException: Could not connect to the broker", ex );
            getLogger().log(Level.SEVERE, "MqttException: Could not connect to the broker", ex.getCause());
            getLogger().log(Level.SEVERE, "Could not connect Reason code: " +ex.getReasonCode());
        }
    }

    /**
     * Queues the same join record twice: once on the server's out topic and once on the player's
     * own "<name>/feed" topic.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            final String m = event.getPlayer().getName() + " has joined the server(" + getServerName() + "[" + getServerIP() + "]" + ")";
            final JSONObject json = new JSONObject();
            json.put("sender", "xahchatPlugin");
            json.put("isServer", true);
            json.put("serverName", getServerName());
            json.put("player", event.getPlayer().getName());
            // Double quotes are swapped for single quotes in the message text.
            json.put("message", m.replace("\"", "'"));
            json.put("messageType", TYPE_FEED);
            json.put("messageId", generateMessageId(m));
            json.put("timestamp", System.currentTimeMillis());
            final String msg = json.toJSONString();
            // Place the message in message to send
            final MqttMessage message = new MqttMessage(msg.getBytes());
            messages.add(new Message(message, getTopicOut()));
            messages.add(new Message(message, event.getPlayer().getName().toLowerCase() + "/feed"));
        } catch (Exception ex) {getLogger().log(Level.SEVERE, "General Exception", ex);}
    }
    /**
     * SHA-1 over the text plus the current milliseconds, as UTF-8, hex-encoded, which gives a
     * 40-character id; the same text in the same millisecond gives the same id, and any exception
     * gives "".
     */
    public String generateMessageId(String msg) {
        try {
            final MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update((msg + System.currentTimeMillis()).getBytes("utf8"));
            return bytesToHex(crypt.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Works like the join handler, with a "has left" text on the same two topics.
     */
    @EventHandler
    public void onPlayerLeave(PlayerQuitEvent event) {
        try {
            final String m = event.getPlayer().getName() + " has left the server(" + getServerName() + "[" + getServerIP() + "]" + ")";
            final JSONObject json = new JSONObject();
            json.put("sender", "xahchatPlugin");
            json.put("isServer", true);
            json.put("serverName", getServerName());
            json.put("player", event.getPlayer().getName());
            json.put("message", m.replace("\"", "'"));
            json.put("messageType", TYPE_FEED);
            json.put("messageId", generateMessageId(m));
            json.put("timestamp", System.currentTimeMillis());
            final String msg = json.toJSONString();
            // Place the message in message to send
            final MqttMessage message = new MqttMessage(msg.getBytes());
            messages.add(new Message(message, getTopicOut()));
            messages.add(new Message(message, event.getPlayer().getName().toLowerCase() + "/feed"));
        } catch (Exception ex) {getLogger().log(Level.SEVERE, "General Exception", ex);}
    }
    /**
     * May run off the main thread, so it only reads the config cache and adds to the thread-safe
     * deque; chat goes only to the out topic, typed as TYPE_NORMAL.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        try {
            final JSONObject json = new JSONObject();
            json.put("sender", "xahchatPlugin");
            json.put("isServer", true);
            json.put("serverName", getServerName());
            json.put("player", event.getPlayer().getName());
            json.put("message", event.getMessage().replace("\"", "'"));
            json.put("messageId", generateMessageId(event.getMessage().replace("\"", "'")));
            json.put("messageType", TYPE_NORMAL);
            json.put("timestamp", System.currentTimeMillis());
            final String msg = json.toJSONString();
            // Place the message in message to send
            final MqttMessage message = new MqttMessage(msg.getBytes());
            messages.add(new Message(message, getTopicOut()));
        } catch (Exception ex) {getLogger().log(Level.SEVERE, "General Exception", ex);}
    }
}
