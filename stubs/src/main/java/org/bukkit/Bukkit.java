// Stand-in for the Bukkit API: the static way to the running server.
package org.bukkit;

public final class Bukkit {
    static Server server;

    public static void broadcastMessage(String message) {
        server.getLogger().info(message.replaceAll("\u00a7.", ""));
    }
}
