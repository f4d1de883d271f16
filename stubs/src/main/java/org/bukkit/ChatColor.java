package org.bukkit;

/** Stand-in for the Paper API: chat colour codes. */
public enum ChatColor {
    RED('c'), GRAY('7'), DARK_RED('4'), YELLOW('e'), BOLD('l');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
