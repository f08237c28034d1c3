// Stand-in for the Bukkit API: the colour codes of chat text.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
