// The stand-in server (stubs/): loads the plug-in of plugin.yml and drives it with console lines, as the README describes.
package standin;

import java.io.*;
import java.nio.charset.*;
import java.util.*;
import java.util.logging.*;

import me.clip.placeholderapi.*;

import net.kyori.adventure.text.*;
import net.kyori.adventure.text.serializer.plain.*;
import net.milkbowl.vault.economy.*;

import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.enchantments.*;
import org.bukkit.entity.*;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.inventory.meta.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;

public class StandInServer implements Server {
    private final File workDir;
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final StandInEconomy economy;
    private final World world = this::dropped;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, Set<String>> granted = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(Component message) { print("[console] " + plain(message)); }
        // Bukkit's console counts as an operator, so a permission whose default is false stays
        // false for it, while this stub's console holds every permission.
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private boolean stopped;
    private int joins;
    private long ready; // when the last line or tick ended: the next tick waits 50 ms from then

    public StandInServer(File workDir, PrintStream out) { this(workDir, out, true); }

    /** vault false: no Vault plug-in and no economy. */
    public StandInServer(File workDir, PrintStream out, boolean vault) {
        this.workDir = workDir;
        this.out = out;
        this.economy = vault ? new StandInEconomy() : null;
    }

    public static void main(String[] args) throws IOException {
        List<String> rest = new ArrayList<>(List.of(args));
        boolean vault = !rest.removeIf("--no-vault"::equals);
        File dir = new File(rest.isEmpty() ? "." : rest.get(0));
        dir.mkdirs();
        StandInServer server = new StandInServer(dir, System.out, vault);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) server.line(line);
        server.stop();
    }

    /** Becomes Bukkit's server, holds Vault and PlaceholderAPI, loads and enables the plug-in; returns what it printed. */
    public String start() {
        printed.setLength(0);
        Bukkit.setServer(this);
        if (economy != null) {
            enable(new JavaPlugin() {}, new PluginDescriptionFile("Vault", "stand-in", "net.milkbowl.vault.Vault"));
            servicesManager.register(Economy.class, economy);
        }
        enable(new PlaceholderAPIPlugin(), new PluginDescriptionFile("PlaceholderAPI", "stand-in", PlaceholderAPIPlugin.class.getName()));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the class path");
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            // Bukkit loads the plug-in from its jar, orders it by its dependencies and calls
            // onLoad first, while this stub reads plugin.yml from the class path, always enables
            // Vault and PlaceholderAPI before it and calls only onEnable.
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            enable(plugin, description);
        } catch (Exception | LinkageError e) {
            error(e);
        }
        ready = System.currentTimeMillis();
        return printed.toString();
    }

    /** The plug-in's log records print as "[<name>] <message>". */
    private void enable(JavaPlugin p, PluginDescriptionFile description) {
        String name = description.getName();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                print("[" + name + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace();
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        p.init(this, description, new File(workDir, "plugins/" + name), logger);
        pluginManager.addPlugin(p);
        p.onEnable();
    }

    /** Disables the plug-in, once. */
    public void stop() {
        // Bukkit disables every plug-in on shutdown, while this stub calls onDisable only on the
        // loaded plug-in, never on the Vault and PlaceholderAPI plug-ins it enabled first.
        if (stopped || plugin == null) return;
        stopped = true;
        try {
            plugin.onDisable();
        } catch (RuntimeException | Error e) {
            error(e);
        }
    }

    /** Handles one console line, then lets its tick(s) pass; returns what it printed. */
    public String line(String consoleLine) {
        printed.setLength(0);
        String text = consoleLine.replaceAll("[\r\n]", "").stripLeading();
        if (text.isEmpty() || text.startsWith("#")) return "";
        int ticks = 1;
        try {
            ticks = handle(text, text.strip().split("\\s+"));
        } catch (BadLine e) {
            print("[server] " + e.getMessage());
        } catch (RuntimeException | Error e) {
            error(e);
        }
        ready = System.currentTimeMillis();
        for (int i = 0; i < ticks; i++) {
            try {
                Thread.sleep(Math.max(0, ready + 50 - System.currentTimeMillis()));
                scheduler.tick();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException | Error e) {
                error(e);
            }
            ready = System.currentTimeMillis();
        }
        return printed.toString();
    }

    private int handle(String text, String[] w) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "tick" -> { return w.length < 2 ? 1 : count(w[1]); }
            case "stop" -> { stop(); return 0; }
            case "join" -> join(arg(w, 1));
            case "quit" -> {
                StandInPlayer p = player(w);
                p.menu = null;
                online.remove(p.getUniqueId());
            }
            case "op" -> ops.add(player(w).getUniqueId());
            case "perm" -> granted.computeIfAbsent(player(w).getUniqueId(), k -> new HashSet<>()).add(arg(w, 2).toLowerCase(Locale.ROOT));
            case "money" -> {
                if (economy == null) throw new BadLine("no economy: the server runs without Vault");
                double amount = arg(w, 2).matches("\\d{1,12}(\\.\\d+)?") ? Double.parseDouble(w[2]) : -1;
                if (amount < 0) throw new BadLine("not an amount: " + w[2]);
                economy.set(getOfflinePlayer(w[1]).getUniqueId(), amount);
            }
            case "give" -> give(player(w), w);
            case "as" -> dispatch(player(w), rest(text, 2));
            case "console" -> dispatch(console, rest(text, 1));
            case "tab" -> tab(player(w), rest(text, 2));
            case "chat" -> {
                // Bukkit fires this event off the main thread and prints the chat with the event's
                // format, while this stub fires it on the console thread and prints only the name
                // and the message.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player(w), rest(text, 2).strip());
                pluginManager.callEvent(event);
                if (!event.isCancelled()) print("[chat] <" + event.getPlayer().getName() + "> " + event.getMessage());
            }
            case "click" -> {
                StandInPlayer p = player(w);
                if (p.menu == null) throw new BadLine(p.getName() + " has no menu open");
                int slot = count(arg(w, 2));
                if (slot >= p.menu.getSize() + 36) throw new BadLine("no slot " + slot + " in this view");
                ClickType click = Arrays.stream(ClickType.values()).filter(c -> w.length < 4 || c.name().equalsIgnoreCase(w[3]))
                        .findFirst().orElseThrow(() -> new BadLine("unknown click: " + w[3])); // LEFT when none is given
                // On a real server an uncancelled click moves items, while this stub never moves
                // any, cancelled or not, so only the plug-in's handlers see the click.
                pluginManager.callEvent(new InventoryClickEvent(p, p.menu, slot, click));
            }
            case "close" -> player(w).closeInventory();
            case "look" -> look(player(w));
            case "papi" -> {
                OfflinePlayer who = getOfflinePlayer(arg(w, 1));
                PlaceholderAPIPlugin papi = (PlaceholderAPIPlugin) pluginManager.getPlugin("PlaceholderAPI");
                print("[" + who.getName() + " papi] " + papi.setPlaceholders(who, rest(text, 2)));
            }
            default -> throw new BadLine("unknown line: " + text.strip());
        }
        return 1;
    }

    private void join(String name) {
        if (!name.matches("\\w{1,16}")) throw new BadLine("not a player name: " + name);
        if (online(name) != null) throw new BadLine(name + " is already online");
        UUID id = offlineId(name);
        StandInPlayer p = new StandInPlayer(this, name, id, new Location(world, 16.0 * joins++, 64, 0));
        online.put(id, p);
        names.put(id, name);
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    /** Puts the new stack into the main hand; in name= and lore= an _ is a space. */
    private void give(StandInPlayer p, String[] w) {
        Material type = Arrays.stream(Material.values()).filter(m -> m != Material.AIR && m.name().equalsIgnoreCase(arg(w, 2)))
                .findFirst().orElseThrow(() -> new BadLine("unknown material: " + w[2]));
        int i = 3;
        ItemStack item = new ItemStack(type, w.length > 3 && w[3].matches("\\d+") ? count(w[i++]) : 1);
        if (item.getAmount() < 1) throw new BadLine("not an amount: " + w[3]);
        ItemMeta meta = item.getItemMeta();
        if (i < w.length) {
            for (; i < w.length; i++) {
                String value = w[i].substring(w[i].indexOf('=') + 1);
                NamespacedKey key = NamespacedKey.fromString(value.toLowerCase(Locale.ROOT));
                if (w[i].startsWith("name=")) meta.displayName(Component.text(value.replace('_', ' ')));
                else if (w[i].startsWith("lore=")) meta.lore(List.of(Component.text(value.replace('_', ' '))));
                else if (w[i].startsWith("enchant=") && key != null) meta.addEnchant(Enchantment.getByKey(key), 1, true);
                else throw new BadLine("bad option: " + w[i]);
            }
            item.setItemMeta(meta);
        }
        p.getInventory().setItemInMainHand(item);
    }

    /** Runs a command line of the plug-in as the sender typed it; false when there is no such command. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = plugin == null || parts.length == 0 ? null : plugin.getCommand(parts[0]);
        if (command == null) sender.sendMessage(Component.text("Unknown command."));
        else if (command.getExecutor() != null) command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return command != null;
    }

    /** The completions for the last word ("ah" alone: for its first argument); null from the completer: online players. */
    private void tab(StandInPlayer p, String commandLine) {
        int space = commandLine.indexOf(' ');
        String label = space < 0 ? commandLine : commandLine.substring(0, space);
        String[] args = space < 0 ? new String[] {""} : commandLine.substring(space + 1).split(" ", -1);
        PluginCommand command = plugin == null ? null : plugin.getCommand(label);
        List<String> found = command == null ? List.of() : command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(p, command, label, args);
        if (found == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            found = online.values().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        print(("[" + p.getName() + " tab] " + String.join(" ", found)).stripTrailing());
    }

    private void look(StandInPlayer p) {
        String n = p.getName();
        ItemStack hand = p.getInventory().getItem(0);
        print("[" + n + " hand] " + (hand == null ? "empty" : itemLine(hand)));
        for (int slot = 1; slot < 36; slot++) {
            if (p.getInventory().getItem(slot) != null) print("[" + n + " inventory] " + slot + " " + itemLine(p.getInventory().getItem(slot)));
        }
        if (economy != null) print("[" + n + " balance] " + String.format(Locale.ROOT, "%.2f", economy.getBalance(p)));
        print("[" + n + " open menu] " + (p.menu == null ? "none" : p.menu.getTitle()));
    }

    private void dropped(Location at, ItemStack item) {
        String where = online.values().stream().filter(p -> p.getLocation().equals(at)).map(Player::getName).findFirst().orElse(at.toString());
        print("[world] dropped " + item.getType() + " x" + item.getAmount() + " at " + where);
    }

    /** Granted with perm, else the plugin.yml default (true, op, false), else only operators have it. */
    boolean hasPermission(UUID player, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        if (granted.getOrDefault(player, Set.of()).contains(key)) return true;
        Map<String, Object> declared = plugin == null ? null : plugin.getDescription().getPermissionSections().get(key);
        String def = declared == null ? "op" : String.valueOf(declared.getOrDefault("default", "op")).toLowerCase(Locale.ROOT);
        // Bukkit's PermissionDefault also knows not op and aliases such as isop or admin, while
        // here any default but true or op grants the permission to nobody, so not op never holds.
        return def.equals("true") || def.equals("op") && ops.contains(player);
    }

    boolean isOnline(StandInPlayer p) { return online.get(p.getUniqueId()) == p; }

    void print(String line) {
        printed.append(line).append('\n');
        out.println(line);
    }

    private void error(Throwable e) {
        print("[error] " + e);
        e.printStackTrace();
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    /** MATERIAL xAMOUNT [display name] [| lore line]... */
    static String itemLine(ItemStack item) {
        StringBuilder line = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) line.append(' ').append(plain(meta.displayName()));
        if (meta != null && meta.lore() != null) meta.lore().forEach(l -> line.append(" | ").append(plain(l)));
        return line.toString();
    }

    private StandInPlayer online(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online player the line names. */
    private StandInPlayer player(String[] w) {
        StandInPlayer p = online(arg(w, 1));
        if (p == null) throw new BadLine(w[1] + " is not online");
        return p;
    }

    private static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    private static String arg(String[] w, int i) {
        if (w.length <= i) throw new BadLine("missing arguments: " + String.join(" ", w));
        return w[i];
    }

    /** The line after its first words; spaces inside and at the end are kept. */
    private static String rest(String text, int words) {
        String s = text;
        for (int i = 0; i < words; i++) s = s.stripLeading().replaceFirst("^\\S+", "");
        if (s.isBlank()) throw new BadLine("missing arguments: " + text.strip());
        return s.stripLeading();
    }

    private static int count(String text) {
        if (!text.matches("\\d{1,9}")) throw new BadLine("not a count: " + text);
        return Integer.parseInt(text);
    }

    @Override public Player getPlayer(UUID id) { return online.get(id); }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        return online.containsKey(id) ? online.get(id) : new Offline(id, names.get(id));
    }

    /** An online player, else one who joined this run, else the name's offline-mode UUID. */
    @Override public OfflinePlayer getOfflinePlayer(String name) {
        String known = names.values().stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
        return online(name) != null ? online(name) : new Offline(offlineId(known), known);
    }

    /**
     * Bukkit returns a view of the online players, while this is a snapshot, so later joins and
     * quits don't show in it.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be a multiple of 9 from 9 to 54: " + size);
        return new Inventory(InventoryType.CHEST, owner, size, title);
    }

    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }

    private record Offline(UUID id, String name) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
    }

    private static final class BadLine extends RuntimeException {
        BadLine(String message) { super(message, null, false, false); }
    }
}
