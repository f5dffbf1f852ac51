/*
 * Captures one line of chat input for a player on behalf of the auction menus. request stores a
 * pending prompt along with the menu state to return to. It then closes the inventory, sends the
 * prompt text and schedules a timeout. onChat takes that entry on the player's next message,
 * cancels the chat event and moves to the main thread. There the text either reopens the previous
 * menu (on cancel) or is folded into a new search, watch or listing state.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.SilkAH;
import dev.mirovo.silkAH.gui.ListItemMenu;
import dev.mirovo.silkAH.gui.SearchMenu;
import dev.mirovo.silkAH.gui.SlimViewMenu;
import dev.mirovo.silkAH.gui.WatchEditMenu;
import dev.mirovo.silkAH.model.SearchState;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatPromptManager implements Listener {
    /**
     * Each type needs a case in the switch expressions of request, which Java requires to be
     * exhaustive, and a branch in reopenMenu and processInput.
     */
    public enum PromptType {
        SEARCH_QUERY, SEARCH_LORE, SEARCH_ENCHANT, SEARCH_SELLER,
        WATCH_MIN, WATCH_MAX, WATCH_NAME, WATCH_LORE, WATCH_ENCHANT, WATCH_SELLER,
        LIST_PRICE
    }

    private final SilkAH plugin;
    /**
     * Concurrent because onChat runs on the async chat thread while request and the timeout task
     * run on the server thread; a new request for the same player replaces the older entry.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();

    private static final class Pending {
        final PromptType type;
        final int prevPage;
        final String prevCategory;
        final boolean prevMyOnly;
        final SearchState prior;
        /**
         * Watch prompts expect a WatchEditMenu.MenuHolder here and LIST_PRICE a
         * ListItemMenu.MenuHolder; any other object makes those prompts open nothing when
         * answered.
         */
        final Object extra; // holder or extra state
        /**
         * Wall-clock deadline 30 s after request; the timeout task compares against it so an older
         * task does not expire a newer prompt.
         */
        final long expiresAt;
        Pending(PromptType type, int prevPage, String prevCategory, boolean prevMyOnly, SearchState prior, Object extra, long expiresAt) {
            this.type = type; this.prevPage = prevPage; this.prevCategory = prevCategory; this.prevMyOnly = prevMyOnly; this.prior = prior; this.extra = extra; this.expiresAt = expiresAt;
        }
    }

    public ChatPromptManager(SilkAH plugin) { this.plugin = plugin; }

    public void request(Player p, PromptType type, int prevPage, String prevCategory, boolean prevMyOnly, SearchState prior, Object extra) {
        long expiresAt = System.currentTimeMillis() + 30_000L;
        pending.put(p.getUniqueId(), new Pending(type, prevPage, prevCategory, prevMyOnly, prior, extra, expiresAt));
        // Closing the inventory frees the player to type in chat.
        p.closeInventory();
        String promptKey = switch (type) {
            case SEARCH_QUERY -> "prompt.search-query";
            case SEARCH_LORE -> "prompt.search-lore";
            case SEARCH_ENCHANT -> "prompt.search-enchant";
            case SEARCH_SELLER -> "prompt.search-seller";
            case WATCH_MIN -> "prompt.watch-min";
            case WATCH_MAX -> "prompt.watch-max";
            case WATCH_NAME -> "prompt.watch-name";
            case WATCH_LORE -> "prompt.watch-lore";
            case WATCH_ENCHANT -> "prompt.watch-enchant";
            case WATCH_SELLER -> "prompt.watch-seller";
            case LIST_PRICE -> "prompt.list-price";
        };
        String fallback = switch (type) {
            case SEARCH_QUERY -> "<gray>Type your <white>search query</white> in chat.</gray>";
            case SEARCH_LORE -> "<gray>Type the <white>lore</white> snippet to search for.</gray>";
            case SEARCH_ENCHANT -> "<gray>Type the <white>enchantment</white> name to search for.</gray>";
            case SEARCH_SELLER -> "<gray>Type the <white>seller name/UUID</white> to search for.</gray>";
            case WATCH_MIN -> "<gray>Type the <white>minimum price</white> for this watch.</gray>";
            case WATCH_MAX -> "<gray>Type the <white>maximum price</white> for this watch.</gray>";
            case WATCH_NAME -> "<gray>Type the <white>item name</white> filter for this watch.</gray>";
            case WATCH_LORE -> "<gray>Type the <white>lore</white> filter for this watch.</gray>";
            case WATCH_ENCHANT -> "<gray>Type the <white>enchantment</white> filter for this watch.</gray>";
            case WATCH_SELLER -> "<gray>Type the <white>seller</white> filter for this watch.</gray>";
            case LIST_PRICE -> "<gray>Type the <white>price</white> for your listing.</gray>";
        };
        // The cancel hint is added only to the fallback argument, not to the message looked up by
        // promptKey.
        p.sendMessage(plugin.getMessages().msgOr(promptKey, fallback + " <gray>Type <yellow>cancel</yellow> to abort.</gray>"));
        // Timeout cleanup
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Runs 600 ticks later, 30 s at 20 ticks per second, matching expiresAt; the time
            // check skips entries already answered or replaced by a prompt with a later deadline.
            Pending pd = pending.get(p.getUniqueId());
            if (pd != null && System.currentTimeMillis() >= pd.expiresAt) {
                pending.remove(p.getUniqueId());
                p.sendMessage(plugin.getMessages().msgOr("prompt.timeout", "<yellow>Input timed out.</yellow>"));
            }
        }, 600L);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        // remove rather than get, so one message is consumed per prompt and the next goes to chat
        // normally; players without a pending prompt are untouched.
        Pending pd = pending.remove(p.getUniqueId());
        if (pd == null) return;
        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        String msg = event.getMessage();
        // The chat event fires off the main thread, so opening menus and sending replies is
        // deferred to a server tick with runTask.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Only the bare word cancel, in any case and without surrounding spaces, aborts, since
            // the trim happens only on the processInput path.
            if (msg.equalsIgnoreCase("cancel")) {
                p.sendMessage(plugin.getMessages().msgOr("prompt.cancelled", "<gray>Cancelled.</gray>"));
                reopenMenu(p, pd);
                return;
            }
            processInput(p, pd, msg.trim());
        });
    }

    private void reopenMenu(Player p, Pending pd) {
        switch (pd.type) {
            case SEARCH_QUERY, SEARCH_LORE, SEARCH_ENCHANT, SEARCH_SELLER -> new SearchMenu(plugin).open(p, pd.prevPage, pd.prevCategory, pd.prevMyOnly, pd.prior);
            case WATCH_MIN, WATCH_MAX, WATCH_NAME, WATCH_LORE, WATCH_ENCHANT, WATCH_SELLER -> {
                // Watch and price prompts can only be restored from the holder in extra; with the
                // wrong type, no menu opens.
                if (pd.extra instanceof WatchEditMenu.MenuHolder m) {
                    new WatchEditMenu(plugin).open(p, m.getPrevPage(), m.getPrevCategory(), m.isPrevMyOnly(), m.getSearch(), m.getMaterial(), m.getMin(), m.getMax(), m.getNameQuery(), m.getLoreQuery(), m.getEnchantQuery(), m.getSeller());
                }
            }
            case LIST_PRICE -> {
                if (pd.extra instanceof ListItemMenu.MenuHolder m) {
                    new ListItemMenu(plugin).open(p, m.getPrevPage(), m.getPrevCategory(), m.isPrevMyOnly(), m.getSearch(), m.getPrice(), m.getHours());
                }
            }
        }
    }

    private void processInput(Player p, Pending pd, String text) {
        SearchState prior = pd.prior;
        switch (pd.type) {
            case SEARCH_QUERY, SEARCH_LORE, SEARCH_ENCHANT, SEARCH_SELLER -> {
                // Every field of the prior search is copied, or null if there was none, and only
                // the prompted one is replaced; e.g. SEARCH_LORE with "sharp" keeps query and
                // prices and sets the lore filter.
                String q = prior == null ? null : prior.query();
                Double min = prior == null ? null : prior.minPrice();
                Double max = prior == null ? null : prior.maxPrice();
                SearchState.Sort sort = prior == null ? null : prior.sort();
                Material mat = prior == null ? null : prior.material();
                String lq = prior == null ? null : prior.loreQuery();
                String eq = prior == null ? null : prior.enchantQuery();
                String seller = prior == null ? null : prior.seller();
                switch (pd.type) {
                    case SEARCH_QUERY -> q = text;
                    case SEARCH_LORE -> lq = text;
                    case SEARCH_ENCHANT -> eq = text;
                    case SEARCH_SELLER -> seller = text;
                    default -> {}
                }
                SearchState next = new SearchState(q, min, max, sort, mat, lq, eq, seller);
                // Results open at page 0 in SlimViewMenu rather than back in SearchMenu.
                new SlimViewMenu(plugin).open(p, 0, pd.prevCategory, pd.prevMyOnly, next);
            }
            case WATCH_MIN, WATCH_MAX, WATCH_NAME, WATCH_LORE, WATCH_ENCHANT, WATCH_SELLER -> {
                if (pd.extra instanceof WatchEditMenu.MenuHolder m) {
                    Double min = m.getMin(); Double max = m.getMax();
                    String name = m.getNameQuery(); String lore = m.getLoreQuery(); String ench = m.getEnchantQuery(); String seller = m.getSeller();
                    try {
                        switch (pd.type) {
                            // "$1,250" becomes "1250" and parses to 1250.0; unparsable text
                            // throws, is swallowed, and the menu reopens with the earlier value.
                            case WATCH_MIN -> min = Double.parseDouble(text.replace("$","").replace(",",""));
                            case WATCH_MAX -> max = Double.parseDouble(text.replace("$","").replace(",",""));
                            case WATCH_NAME -> name = text;
                            case WATCH_LORE -> lore = text;
                            case WATCH_ENCHANT -> ench = text;
                            case WATCH_SELLER -> seller = text;
                            default -> {}
                        }
                    } catch (NumberFormatException ignored) {}
                    new WatchEditMenu(plugin).open(p, m.getPrevPage(), m.getPrevCategory(), m.isPrevMyOnly(), m.getSearch(), m.getMaterial(), min, max, name, lore, ench, seller);
                }
            }
            case LIST_PRICE -> {
                if (pd.extra instanceof ListItemMenu.MenuHolder m) {
                    Double price = m.getPrice();
                    // Same cleanup as the watch prices; on bad input the holder's previous price
                    // is kept.
                    try { price = Double.parseDouble(text.replace("$", "").replace(",", "")); } catch (NumberFormatException ignored) {}
                    new ListItemMenu(plugin).open(p, m.getPrevPage(), m.getPrevCategory(), m.isPrevMyOnly(), m.getSearch(), price, m.getHours());
                }
            }
        }
    }
}
