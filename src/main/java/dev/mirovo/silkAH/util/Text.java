package dev.mirovo.silkAH.util;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;

public final class Text {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private Text() {}

    public static Component mm(String mini) {
        return MM.deserialize(mini);
    }

    /** Text a player typed, to stand as itself inside MiniMessage markup. */
    public static String escape(String text) {
        return MM.escapeTags(text);
    }

    /** The amount with two decimals and thousands separators; callers put "$" before it. */
    public static String money(double amount) {
        // Locale.ROOT fixes the "," grouping and "." decimal on any server locale, so 1234.5
        // becomes "1,234.50".
        return String.format(Locale.ROOT, "%,.2f", amount);
    }

    /** A seller score from ReputationManager.score, two decimals. */
    public static String rep(double score) {
        return String.format(Locale.ROOT, "%.2f", score);
    }

    /** DIAMOND_SWORD -> Diamond Sword */
    public static String pretty(Material material) {
        StringBuilder out = new StringBuilder();
        for (String word : material.name().toLowerCase(Locale.ROOT).split("_")) {
            // A leading or doubled underscore splits into empty words. Skipping them avoids stray
            // spaces and charAt(0) on an empty string.
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
