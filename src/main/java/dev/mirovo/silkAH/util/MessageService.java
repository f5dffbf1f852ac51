/*
 * Loads player-facing text from messages.yml in the plugin data folder and renders it as Adventure
 * components through MiniMessage. reload() reads the file from disk, then copies in any leaf keys
 * that exist in the bundled default messages.yml but not on disk. It saves the file when anything
 * was added. Lookups put "messages." or "gui." in front of the key and fall back to a built-in
 * string, usually the key itself, when the key is missing. Placeholder maps become parsed tag
 * resolvers, and the send methods deliver a message to a command sender, optionally behind the
 * brand prefix.
 */
package dev.mirovo.silkAH.util;

import dev.mirovo.silkAH.SilkAH;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MessageService {
    private final SilkAH plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Replaced on every reload(); all getters read whichever bundle is current.
     */
    private YamlConfiguration bundle;

    public MessageService(SilkAH plugin) {
        this.plugin = plugin;
        // Loading here guarantees bundle is non-null before any getter runs.
        reload();
    }

    public void reload() {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        this.bundle = YamlConfiguration.loadConfiguration(f);
        // A failed merge only logs a warning; the bundle read from disk stays in use, and any keys
        // already set in memory remain.
        try (InputStream in = plugin.getResource("messages.yml")) {
            if (in != null) {
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                int merged = mergeMissingDefaults(bundle, defaults);
                if (merged > 0) {
                    // The file is written only when at least one default was added, so an
                    // up-to-date file is not rewritten.
                    bundle.save(f);
                    plugin.getLogger().info("messages.yml updated with " + merged + " new default key(s).");
                }
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to merge default messages.yml: " + ex.getMessage());
        }
    }

    public Component prefix() {
        String p = bundle.getString("brand.prefix", "<gold>SilkAH</gold> <gray>»</gray> ");
        return mm.deserialize(p);
    }

    public String brandName() {
        return bundle.getString("brand.name", "SilkAH");
    }

    public String accentOpenTag() {
        return bundle.getString("brand.accentGradient", "<gradient:#C6FFDD:#FBD786:#f7797d>");
    }

    public Component accent(String text) {
        // The closing tag is fixed, so brand.accentGradient must be a gradient opening tag for the
        // markup to balance.
        return mm.deserialize(accentOpenTag() + text + "</gradient>");
    }

    public boolean consoleLogoEnabled() {
        return plugin.getConfig().getBoolean("console.logo", true);
    }

    public String guiTitle(String key) {
        // A missing title falls back to the brand name plus a suffix, e.g. "SilkAH ▸ Auction
        // House" when brand.name is also unset.
        return bundle.getString("gui." + key, brandName() + " ▸ Auction House");
    }

    public List<Component> guiLore(String key, Map<String, String> placeholders) {
        // A missing key yields an empty list, so the result is empty too.
        List<String> lines = bundle.getStringList("gui." + key);
        List<Component> out = new ArrayList<>();
        // Placeholder.parsed treats each value as MiniMessage, so an entry price → "<red>5"
        // renders <price> in red.
        TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(e -> Placeholder.parsed(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
        for (String raw : lines) {
            out.add(mm.deserialize(raw, resolvers));
        }
        return out;
    }

    public Component guiLabel(String key) {
        // An unknown label renders the raw key text.
        return mm.deserialize(bundle.getString("gui." + key, key));
    }

    public Component guiLabel(String key, Map<String, String> placeholders) {
        String raw = bundle.getString("gui." + key, key);
        TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(e -> Placeholder.parsed(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
        return mm.deserialize(raw, resolvers);
    }

    public Component msg(String key) {
        // A missing message shows its key in gray, e.g. key "sold" becomes "<gray>sold</gray>".
        String raw = bundle.getString("messages." + key, "<gray>" + key + "</gray>");
        return mm.deserialize(raw);
    }

    public Component msg(String key, Map<String, String> placeholders) {
        String raw = bundle.getString("messages." + key, "<gray>" + key + "</gray>");
        TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(e -> Placeholder.parsed(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
        return mm.deserialize(raw, resolvers);
    }

    public List<Component> msgList(String key) {
        List<String> lines = bundle.getStringList("messages." + key);
        List<Component> out = new ArrayList<>();
        if (lines == null) return out;
        for (String raw : lines) {
            // Blank entries are dropped, so empty spacer lines in the YAML produce no component.
            if (raw == null || raw.isEmpty()) continue;
            out.add(mm.deserialize(raw));
        }
        return out;
    }

    public List<Component> msgList(String key, Map<String, String> placeholders) {
        List<String> lines = bundle.getStringList("messages." + key);
        List<Component> out = new ArrayList<>();
        if (lines == null || lines.isEmpty()) return out;
        TagResolver[] resolvers = placeholders.entrySet().stream()
                .map(e -> Placeholder.parsed(e.getKey(), e.getValue()))
                .toArray(TagResolver[]::new);
        for (String raw : lines) {
            if (raw == null || raw.isEmpty()) continue;
            out.add(mm.deserialize(raw, resolvers));
        }
        return out;
    }

    public boolean hasMessageKey(String key) {
        return bundle.contains("messages." + key);
    }

    public Component msgOr(String key, String fallbackMini) {
        String path = "messages." + key;
        // Unlike msg(), a key that is present but empty also falls back, here to the caller's
        // MiniMessage string.
        String raw = bundle.contains(path) ? bundle.getString(path) : null;
        if (raw == null || raw.isEmpty()) raw = fallbackMini;
        return mm.deserialize(raw);
    }

    public void send(CommandSender sender, String key) {
        sender.sendMessage(msg(key));
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(msg(key, placeholders));
    }

    public void sendPrefixed(CommandSender sender, String key) {
        // The prefix is parsed again from the bundle on each call, so a reload takes effect
        // immediately.
        sender.sendMessage(prefix().append(msg(key)));
    }

    public void sendPrefixed(CommandSender sender, String key, Map<String, String> placeholders) {
        sender.sendMessage(prefix().append(msg(key, placeholders)));
    }

    public void printConsoleLogo() {
        if (!consoleLogoEnabled()) return;
        var desc = plugin.getDescription();
        String name = brandName();
        String ver = desc.getVersion();
        // Each hook flag reports only whether the economy or the named plugin is currently
        // present.
        boolean vault = dev.mirovo.silkAH.integration.VaultHook.getEconomy() != null;
        boolean lp = org.bukkit.Bukkit.getPluginManager().getPlugin("LuckPerms") != null;
        boolean papi = org.bukkit.Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        String website = desc.getWebsite();

        String[] lines = new String[]{
                "==========================================",
                " " + name + " v" + ver + " enabled",
                " Hooks: Vault=" + vault + ", LuckPerms=" + lp + ", PlaceholderAPI=" + papi,
                (website != null && !website.isBlank()) ? (" Website: " + website) : "",
                "=========================================="
        };
        for (String l : lines) {
            if (l == null || l.isEmpty()) continue;
            plugin.getLogger().info(l);
        }
    }

    /**
     * getKeys(true) lists every nested path; sections are skipped so only leaf values are copied,
     * and keys the target already has are never overwritten. Example: defaults with messages.sold
     * and messages.expired against a file holding only messages.sold sets messages.expired and
     * returns 1.
     */
    private int mergeMissingDefaults(YamlConfiguration target, YamlConfiguration defaults) {
        int merged = 0;
        for (String key : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(key)) continue;
            if (target.contains(key)) continue;
            Object val = defaults.get(key);
            target.set(key, val);
            merged++;
        }
        return merged;
    }
}
