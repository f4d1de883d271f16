package org.bukkit;

/** Stand-in for the Paper API: a "namespace:key" name. */
public record NamespacedKey(String namespace, String key) {

    /**
     * Unlike Bukkit, never returns null for invalid text.
     */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", string)
                : new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
