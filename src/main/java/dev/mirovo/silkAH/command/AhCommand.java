/*
 * Routes the auction command and its tab completion. onCommand answers "help" for any sender, then
 * requires a player and dispatches the first argument, matched case-insensitively, to one handler
 * per subcommand. Each handler checks permissions and arguments, parses input with the static
 * helpers, and hands the work to a plugin manager (listing, price history, watchlist, settings,
 * reputation, limits) or opens a GUI menu. Results come back to the player as configured messages
 * looked up by key. onTabComplete offers suggestions for the same subcommands, drawing on the
 * active listings and the Material enum.
 */
package dev.mirovo.silkAH.command;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.gui.ReturnsMenu;
import dev.mirovo.silkAH.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhCommand implements CommandExecutor, TabCompleter {
    /**
     * Sole shared state: the plugin instance, through which every handler reaches its managers and
     * the message source.
     */
    private final SilkAH plugin;

    public AhCommand(SilkAH plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Help is checked before the player check, so the console and command blocks can still
        // read the help text.
        if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }
        // Everything except help requires a player
        if (!(sender instanceof Player player)) {
            // Every path below this line can treat the sender as the Player bound by the pattern.
            sender.sendMessage(plugin.getMessages().msg("only-players"));
            return true;
        }

        // A bare command opens the same slim menu as the compact subcommand, but it needs
        // silkah.use rather than silkah.compact.
        if (args.length == 0) {
            // No-arg base command -> open simple, scrollable Slim view (requires use permission)
            if (!player.hasPermission("silkah.use")) {
                player.sendMessage(plugin.getMessages().msg("no-permission"));
                return true;
            }
            new dev.mirovo.silkAH.gui.SlimViewMenu(plugin).open(player);
            return true;
        }

        // Lower-casing with Locale.ROOT keeps matching the same on every server locale, so "SELL"
        // and "sell" both reach handleSell.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "claim" -> handleClaim(player);
            case "buy" -> handleBuy(player, args);
            case "sell" -> handleSell(player, args);
            case "quicksell" -> handleQuickSell(player, args);
            case "watch" -> handleWatch(player, args);
            // Several aliases share one handler, so any change to cancel behaviour applies to all
            // three words.
            case "cancel", "remove", "delist" -> handleCancel(player, args);
            case "admin" -> handleAdmin(player, args);
            case "reload" -> handleReload(sender);
            case "notifications", "notify", "alerts" -> handleToggleNotifications(player);
            case "inspect" -> handleInspect(player, args);
            case "compact" -> handleCompact(player);
            case "search" -> handleSearch(player);
            case "relist" -> handleRelist(player, args);
            case "rep", "reputation" -> handleReputation(player, args);
            // Any unknown subcommand falls through to the help listing rather than an error.
            default -> sendHelp(player, label);
        }
        // Returning true on every path stops Bukkit from also printing the usage string from the
        // plugin descriptor.
        return true;
    }

    private void handleClaim(Player player) {
        // The listing manager hands items back and reports how many it returned; zero or less
        // counts as nothing to claim.
        int count = plugin.getListingManager().claimReturns(player);
        if (count <= 0) {
            player.sendMessage(plugin.getMessages().msg("no-returns"));
        } else {
            // The plural placeholder is empty for exactly one item and "s" for anything else, so 3
            // reads "3 items" in a template written as "item{plural}".
            player.sendMessage(plugin.getMessages().msg("claimed-returns", Map.of(
                    "count", String.valueOf(count),
                    "plural", count == 1 ? "" : "s"
            )));
        }
    }

    private void handleBuy(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.buy"));
            return;
        }
        // Buying accepts only a full UUID; unlike cancel, there is no short-prefix fallback here.
        UUID id = tryParseUuid(args[1]);
        if (id == null) {
            player.sendMessage(plugin.getMessages().msg("invalid-uuid", Map.of("value", args[1])));
            return;
        }
        // Feedback for a purchase, including failure, is left to buyListing, so this handler sends
        // nothing after the call.
        plugin.getListingManager().buyListing(player, id);
    }

    private void handleSell(Player player, String[] args) {
        if (!player.hasPermission("silkah.sell")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.sell"));
            return;
        }
        // A non-numeric, zero or negative price is rejected before anything else is checked.
        Double price = parseDouble(args[1]);
        if (price == null || price <= 0) {
            player.sendMessage(plugin.getMessages().msg("invalid-price"));
            return;
        }

        // Null means the player gave no duration, which getClampedDuration replaces with the
        // default for that player.
        Integer requestedHours = null;
        if (args.length >= 3) {
            Integer h = parseInt(args[2]);
            if (h == null || h <= 0) {
                player.sendMessage(plugin.getMessages().msg("invalid-hours"));
                return;
            }
            requestedHours = h;
        }
        // The requested hours are clamped silently, so the confirmation reports the hours actually
        // used, not the number typed.
        int hours = getClampedDuration(player, requestedHours);

        ItemStack inHand = player.getInventory().getItemInMainHand();
        // The held-item check comes after argument validation, so a bad price or hour count is
        // reported even with an empty hand.
        if (inHand.getType() == Material.AIR) {
            player.sendMessage(plugin.getMessages().msg("hold-item"));
            return;
        }
        // The long literals force 64-bit arithmetic; 24 hours gives 24 × 3,600,000 = 86,400,000
        // ms, and very large hour counts cannot overflow an int on the way.
        long durationMs = hours * 60L * 60L * 1000L;
        // When listItem refuses, the item stays in the hand; it is cleared only after a successful
        // listing.
        if (!plugin.getListingManager().listItem(player, inHand, price, durationMs)) return;
        player.getInventory().setItemInMainHand(null);
        player.sendMessage(plugin.getMessages().msg("listed", Map.of(
                "price", Text.money(price),
                "hours", String.valueOf(hours)
        )));
    }

    private void handleQuickSell(Player player, String[] args) {
        if (!player.hasPermission("silkah.quicksell")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        ItemStack inHand = player.getInventory().getItemInMainHand();
        if (inHand.getType() == Material.AIR) {
            player.sendMessage(plugin.getMessages().msg("hold-item"));
            return;
        }

        // The price argument is optional; if it is missing, unparsable or not positive, the price
        // falls back to the market median below.
        Double price = null;
        if (args.length >= 2) {
            price = parseDouble(args[1]);
        }
        // If not provided, try to use median from history
        if (price == null || price <= 0) {
            // History is looked up by material type only, so differently enchanted or named items
            // of one type share a median.
            var stats = plugin.getPriceHistoryManager().getStats(inHand.getType());
            // The median is used only when at least one sale is recorded and the median is
            // positive; for example volume 4 with median 12.5 lists at 12.5.
            if (stats.volume() > 0 && stats.median() > 0) {
                price = stats.median();
            }
        }
        // With neither a usable argument nor history, the player gets the usage text instead of a
        // listing.
        if (price == null || price <= 0) {
            player.sendMessage(plugin.getMessages().msg("usage.quicksell"));
            return;
        }

        // Duration: default, clamped to the player's limits
        int hours = getClampedDuration(player, null);
        // Quick-sell never takes a duration argument: it always uses the default, clamped to the
        // player's limits.
        long durationMs = hours * 60L * 60L * 1000L;
        if (!plugin.getListingManager().listItem(player, inHand, price, durationMs)) return;
        player.getInventory().setItemInMainHand(null);
        player.sendMessage(plugin.getMessages().msg("quicklisted", Map.of("price", Text.money(price))));
    }

    private void handleWatch(Player player, String[] args) {
        if (!player.hasPermission("silkah.watch")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.watch"));
            return;
        }
        // The watch action is lower-cased like the main subcommand, so "ADD" works as "add".
        String action = args[1].toLowerCase(Locale.ROOT);
        var wm = plugin.getWatchlistManager();
        switch (action) {
            case "add" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getMessages().msg("usage.watch"));
                    return;
                }
                Material mat = parseMaterial(args[2]);
                if (mat == null) {
                    player.sendMessage(plugin.getMessages().msg("watch.invalid-material", Map.of("material", args[2])));
                    return;
                }
                // The min and max bounds are optional and positional; an unparsable bound becomes
                // null, which is stored as no limit and shown as "-".
                Double min = args.length >= 4 ? parseDouble(args[3]) : null;
                Double max = args.length >= 5 ? parseDouble(args[4]) : null;
                wm.addWatch(player, mat, min, max);
                player.sendMessage(plugin.getMessages().msg("watch.added", Map.of(
                        "material", mat.name(),
                        "min", min == null ? "-" : Text.money(min),
                        "max", max == null ? "-" : Text.money(max)
                )));
            }
            case "remove" -> {
                if (args.length < 3) {
                    player.sendMessage(plugin.getMessages().msg("usage.watch"));
                    return;
                }
                Material mat = parseMaterial(args[2]);
                if (mat == null) {
                    player.sendMessage(plugin.getMessages().msg("watch.invalid-material", Map.of("material", args[2])));
                    return;
                }
                // removeWatch reports whether anything was removed; a miss reuses the empty-list
                // message rather than a dedicated one.
                if (wm.removeWatch(player, mat)) {
                    player.sendMessage(plugin.getMessages().msg("watch.removed", Map.of("material", mat.name())));
                } else {
                    player.sendMessage(plugin.getMessages().msg("watch.list.empty"));
                }
            }
            case "list" -> {
                var list = wm.getWatches(player);
                if (list.isEmpty()) {
                    player.sendMessage(plugin.getMessages().msg("watch.list.empty"));
                    return;
                }
                player.sendMessage(plugin.getMessages().msg("watch.list.header"));
                // Each watch entry prints its material name and bounds, with "-" standing in for a
                // missing min or max price.
                list.forEach(w -> player.sendMessage(plugin.getMessages().msg("watch.list.entry", Map.of(
                        "material", w.getKey().name(),
                        "min", w.getMinPrice() == null ? "-" : Text.money(w.getMinPrice()),
                        "max", w.getMaxPrice() == null ? "-" : Text.money(w.getMaxPrice())
                ))));
            }
            case "clear" -> {
                // Clear always confirms, even when the player had no watches.
                wm.clear(player);
                player.sendMessage(plugin.getMessages().msg("watch.cleared"));
            }
            default -> player.sendMessage(plugin.getMessages().msg("usage.watch"));
        }
    }

    private void handleCancel(Player player, String[] args) {
        if (!player.hasPermission("silkah.cancel")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.cancel"));
            return;
        }
        String token = args[1];
        // A full UUID is tried first; only when that fails does the token go through short-id
        // matching.
        UUID id = tryParseUuid(token);
        if (id == null) {
            // Try prefix matching against the player's own listings
            String needle = token.toLowerCase(Locale.ROOT).replace("-", "");
            // Only the caller's own active listings are searched, so a short id can never pick out
            // another seller's listing.
            var matches = plugin.getListingManager().getActiveListings().stream()
                    .filter(l -> l.getSeller().equals(player.getUniqueId()))
                    .filter(l -> {
                        // A token matches if it is a prefix of the id without hyphens or of its
                        // first eight characters; "3f2a" matches an id starting "3f2a9c1e-".
                        String full = l.getId().toString().toLowerCase(Locale.ROOT);
                        String compact = full.replace("-", "");
                        String firstSeg = full.substring(0, Math.min(8, full.length()));
                        return compact.startsWith(needle) || firstSeg.startsWith(needle);
                    })
                    .toList();
            // A prefix is used only when it picks out exactly one listing; zero or several matches
            // fall through to the invalid-id message below.
            if (matches.size() == 1) {
                id = matches.get(0).getId();
            }
        }
        if (id == null) {
            player.sendMessage(plugin.getMessages().msg("invalid-uuid", Map.of("value", args[1])));
            return;
        }
        // The manager checks ownership again, so a full UUID for someone else's listing yields
        // NOT_OWNER.
        var result = plugin.getListingManager().cancelListing(player, id);
        switch (result) {
            case SUCCESS -> player.sendMessage(plugin.getMessages().msg("cancel.success"));
            case NOT_OWNER -> player.sendMessage(plugin.getMessages().msg("cancel.not-owner"));
            case NOT_FOUND -> player.sendMessage(plugin.getMessages().msg("cancel.not-found"));
        }
    }

    private void handleAdmin(Player player, String[] args) {
        if (!player.hasPermission("silkah.admin")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            // Admin replies are inline MiniMessage strings rather than configured message keys.
            player.sendMessage(Text.mm("<red>Usage: /ah admin <cancel|returns> ...</red>"));
            return;
        }
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "cancel" -> {
                if (args.length < 3) {
                    player.sendMessage(Text.mm("<red>Usage: /ah admin cancel <id></red>"));
                    return;
                }
                UUID id = tryParseUuid(args[2]);
                if (id == null) {
                    player.sendMessage(Text.mm("<red>Invalid UUID.</red>"));
                    return;
                }
                // The admin cancel skips the owner check and reduces the outcome to found or not
                // found.
                boolean ok = plugin.getListingManager().cancelListingAdmin(player, id);
                player.sendMessage(plugin.getMessages().prefix().append(Text.mm(ok ? "<green>Force cancelled listing.</green>" : "<red>Listing not found.</red>")));
            }
            case "returns" -> {
                if (args.length < 3) {
                    player.sendMessage(Text.mm("<red>Usage: /ah admin returns <player></red>"));
                    return;
                }
                // The name is resolved to an OfflinePlayer so an admin can open the returns of a
                // player who is not online.
                OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
                // The last argument is the target's UUID, so the returns menu opens on that
                // player's returns while the admin views it.
                new ReturnsMenu(plugin).open(player, 0, null, false, null, target.getUniqueId());
            }
            default -> player.sendMessage(Text.mm("<red>Unknown admin subcommand.</red>"));
        }
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("silkah.admin")) {
            sender.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        // The config is reloaded before the messages, so the message source reloads against the
        // fresh configuration.
        plugin.reloadConfig();
        plugin.getMessages().reload();
        sender.sendMessage(plugin.getMessages().msg("reloaded"));
    }

    private void handleToggleNotifications(Player player) {
        // The toggle returns the new state, which picks the "enabled" or "disabled" placeholder.
        boolean enabled = plugin.getSettingsManager().toggleNotifications(player.getUniqueId());
        player.sendMessage(plugin.getMessages().msg("notifications-toggled", Map.of("state", enabled ? "enabled" : "disabled")));
    }

    private void handleInspect(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.inspect"));
            return;
        }
        UUID id = tryParseUuid(args[1]);
        if (id == null) {
            player.sendMessage(plugin.getMessages().msg("invalid-uuid", Map.of("value", args[1])));
            return;
        }
        // An unknown or no-longer-active id gives the unavailable message rather than the
        // invalid-id one.
        var opt = plugin.getListingManager().getById(id);
        if (opt.isEmpty()) {
            player.sendMessage(plugin.getMessages().msg("listing-unavailable"));
            return;
        }
        var l = opt.get();
        // getName can be null for a player the server has no name for; the detail line then prints
        // the raw seller UUID.
        var seller = Bukkit.getOfflinePlayer(l.getSeller()).getName();
        player.sendMessage(plugin.getMessages().prefix().append(Text.mm("<gray>Listing Details:</gray>")));
        player.sendMessage(Text.mm("<gray>  Item:</gray> <white>" + Text.pretty(l.getItem().getType()) + "</white>"));
        player.sendMessage(Text.mm("<gray>  Price:</gray> <gold>$" + Text.money(l.getPrice()) + "</gold>"));
        player.sendMessage(Text.mm("<gray>  Seller:</gray> <white>" + (seller == null ? l.getSeller() : seller) + "</white>"));
        player.sendMessage(Text.mm("<gray>  ID:</gray> <dark_gray>" + l.getId() + "</dark_gray>"));
    }

    private void handleCompact(Player player) {
        if (!player.hasPermission("silkah.compact")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        // Compact opens the same slim menu as the bare command but is gated by its own permission.
        new dev.mirovo.silkAH.gui.SlimViewMenu(plugin).open(player);
    }

    private void handleSearch(Player player) {
        if (!player.hasPermission("silkah.search")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        // The search menu opens at page zero with no filter or sort state.
        new dev.mirovo.silkAH.gui.SearchMenu(plugin).open(player, 0, null, false, null);
    }

    private void handleRelist(Player player, String[] args) {
        if (!player.hasPermission("silkah.relist")) {
            player.sendMessage(plugin.getMessages().msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getMessages().msg("usage.relist"));
            return;
        }
        UUID id = tryParseUuid(args[1]);
        if (id == null) {
            player.sendMessage(plugin.getMessages().msg("invalid-uuid", Map.of("value", args[1])));
            return;
        }
        // The price argument is optional, but if one is given it must be a positive number.
        Double price = args.length >= 3 ? parseDouble(args[2]) : null;
        if (args.length >= 3 && (price == null || price <= 0)) {
            player.sendMessage(plugin.getMessages().msg("invalid-price"));
            return;
        }
        // When no price is given, -1 is passed to relist in place of a price.
        plugin.getListingManager().relist(player, id, price == null ? -1 : price);
    }

    private void handleReputation(Player player, String[] args) {
        // Reputation has no permission check and defaults to the caller; a name argument switches
        // to that player.
        OfflinePlayer target = player;
        if (args.length >= 2) {
            target = Bukkit.getOfflinePlayer(args[1]);
        }
        var rm = plugin.getReputationManager();
        var stats = rm.getStats(target.getUniqueId());
        double score = rm.score(target.getUniqueId());
        // A player the server has never seen may have no name, so the UUID string is shown
        // instead.
        String name = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        // The configured reputation.info entry is a list of lines, each filled with the same
        // placeholders and sent in order.
        var lines = plugin.getMessages().msgList("reputation.info", Map.of(
                "player", name,
                "score", Text.rep(score),
                "success", String.valueOf(stats.successfulSales),
                "cancelled", String.valueOf(stats.cancelledSales),
                "expired", String.valueOf(stats.expiredSales)
        ));
        for (Component line : lines) {
            player.sendMessage(line);
        }
    }

    /**
     * Resolves the listing length in hours from the player's limits: the requested hours, or the
     * default when null, bounded to the range from min to max.
     */
    private int getClampedDuration(Player player, Integer requestedHours) {
        int minH = plugin.getLimitManager().getMinDurationHours(player);
        int maxH = plugin.getLimitManager().getMaxDurationHours(player);

        int hours = requestedHours == null
                ? plugin.getLimitManager().getDefaultDurationHours(player)
                : requestedHours;

        // With min 1 and max 48, a request of 72 gives 48 and 0 gives 1; if min exceeds max, the
        // min always wins.
        return Math.max(minH, Math.min(maxH, hours));
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            // The list is copied into an ArrayList because List.of is immutable and admin entries
            // may be appended.
            List<String> base = new ArrayList<>(List.of("help", "sell", "quicksell", "buy", "inspect", "compact", "search", "watch", "claim", "relist", "cancel", "notifications", "rep"));
            // Show reload and admin for admins only
            if (sender.hasPermission("silkah.admin")) {
                base.add("reload");
                base.add("admin");
            }
            return filterPrefix(base, args[0]);
        }
        // Admin completions are offered only to senders holding silkah.admin, so others see no
        // admin subcommands.
        if (args.length == 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("silkah.admin")) {
            return filterPrefix(List.of("cancel", "returns"), args[1]);
        }
        // Full ids are suggested because admin cancel accepts only a complete UUID; suggestions
        // are capped at 50 listings.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("cancel") && sender.hasPermission("silkah.admin")) {
            var ids = new ArrayList<String>();
            for (var l : plugin.getListingManager().getActiveListings()) {
                String full = l.getId().toString();
                ids.add(full); // admin cancel takes the whole id
                if (ids.size() >= 50) break;
            }
            return filterPrefix(ids, args[2]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("returns") && sender.hasPermission("silkah.admin")) {
            // Returning null lets Bukkit fall back to suggesting online player names.
            return null; // players online
        }
        // Owner short-id suggestions are given only to players; other senders get an empty list.
        if (args.length == 2 && (args[0].equalsIgnoreCase("cancel") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("delist"))) {
            if (sender instanceof Player p) {
                var ids = new ArrayList<String>();
                for (var l : plugin.getListingManager().getActiveListings()) {
                    if (l.getSeller().equals(p.getUniqueId())) {
                        String full = l.getId().toString();
                        // prefer hyphenated prefixes for suggestions
                        String shortId = full.substring(0, Math.min(full.indexOf('-') > 0 ? full.indexOf('-') : 8, full.length()));
                        ids.add(shortId);
                    }
                    // The cap is checked after every listing, owned or not, and stops the scan
                    // once 50 ids are collected.
                    if (ids.size() >= 50) break;
                }
                return filterPrefix(ids, args[1]);
            }
            return List.of();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("watch")) {
            return filterPrefix(List.of("add", "remove", "list", "clear"), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("watch") && args[1].equalsIgnoreCase("add")) {
            // Material names are upper-case enum constants, so the typed prefix is upper-cased and
            // matched directly, capped at 50 in enum order.
            String prefix = args[2].toUpperCase(Locale.ROOT);
            List<String> mats = new ArrayList<>();
            for (Material m : Material.values()) {
                if (m.name().startsWith(prefix)) mats.add(m.name());
                if (mats.size() >= 50) break;
            }
            return mats;
        }
        return List.of();
    }

    private void sendWatchUsage(Player player, String label) {
        player.sendMessage(plugin.getMessages().msg("usage.watch"));
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(plugin.getMessages().msg("help.header"));
        sender.sendMessage(plugin.getMessages().msg("help.sep"));

        // Commands section (filtered by permissions when sender is a Player)
        sender.sendMessage(plugin.getMessages().msgOr("help.commands.header", "<white>Commands</white>"));
        // Console and other non-player senders see every non-admin entry; players see only the
        // entries their permissions allow.
        boolean isPlayer = sender instanceof Player;
        if (!isPlayer || sender.hasPermission("silkah.use")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.open"));
            sender.sendMessage(plugin.getMessages().msg("help.commands.buy"));
            sender.sendMessage(plugin.getMessages().msg("help.commands.inspect"));
            sender.sendMessage(plugin.getMessages().msg("help.commands.claim"));
        }
if (!isPlayer || sender.hasPermission("silkah.sell")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.sell"));
        }
        if (!isPlayer || sender.hasPermission("silkah.quicksell")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.quicksell"));
        }
        if (!isPlayer || sender.hasPermission("silkah.cancel")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.cancel"));
        }
        if (!isPlayer || sender.hasPermission("silkah.watch")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.watch"));
        }
        // Reputation is always visible
        sender.sendMessage(plugin.getMessages().msg("help.commands.rep"));
if (!isPlayer || sender.hasPermission("silkah.relist")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.relist"));
        }
        // The reload entry is the only one that checks the permission for every sender, console
        // included.
        if (sender.hasPermission("silkah.admin")) {
            sender.sendMessage(plugin.getMessages().msg("help.commands.reload"));
        }

        // Shortcuts
        List<Component> shortcuts = plugin.getMessages().msgList("help.shortcuts");
        // Shortcuts and tips are optional sections; a missing or empty list skips the section
        // together with its separator and header.
        if (shortcuts != null && !shortcuts.isEmpty()) {
            sender.sendMessage(plugin.getMessages().msg("help.sep"));
            sender.sendMessage(plugin.getMessages().msgOr("help.shortcuts.header", "<white>Shortcuts</white>"));
            for (Component line : shortcuts) sender.sendMessage(line);
        }

        // Tips
        List<Component> tips = plugin.getMessages().msgList("help.tips");
        if (tips != null && !tips.isEmpty()) {
            sender.sendMessage(plugin.getMessages().msg("help.sep"));
            sender.sendMessage(plugin.getMessages().msgOr("help.tips.header", "<white>Pro tips</white>"));
            for (Component line : tips) sender.sendMessage(line);
        }

        sender.sendMessage(plugin.getMessages().msg("help.footer"));
    }

    /**
     * Filters case-insensitively, keeping the original casing; a null prefix counts as empty, so
     * every option is kept.
     */
    private static List<String> filterPrefix(List<String> options, String prefix) {
        String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase(Locale.ROOT).startsWith(p)) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Any parse failure, including a null argument, yields null so callers test one value instead
     * of catching exceptions.
     */
    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null on any failure, so callers treat null as invalid input.
     */
    private static Integer parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts exact enum names in any case, so "diamond" gives DIAMOND; unknown names and null
     * give null.
     */
    private static Material parseMaterial(String s) {
        try {
            return Material.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A blank or null token returns early; a malformed one is caught and turned into null, which
     * callers report as an invalid id.
     */
    private static UUID tryParseUuid(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
