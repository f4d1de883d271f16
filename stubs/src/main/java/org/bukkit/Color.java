package org.bukkit;

/** Stand-in for the Paper API: an RGB colour. */
public record Color(int red, int green, int blue) {

    /**
     * No 0–255 check; Bukkit's throws.
     */
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }
}
