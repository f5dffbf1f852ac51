/*
 * Plugin entry point: on enable it writes the default config if none exists, opens one Database in
 * the data folder and shares it among the price history, reputation, settings, watchlist and
 * listing managers, then builds the rest. It then registers the /ah command, the chat prompt and
 * expiry listeners, and the plugin itself. Every other class reaches the managers through the
 * getters, which return null until onEnable has assigned them. Vault is hooked after the managers
 * exist; EconomyManager asks VaultHook on each call, so that order does not affect it. On disable
 * only the listing manager is shut down.
 */
package dev.mirovo.silkAH;

import dev.mirovo.silkAH.command.AhCommand;
import dev.mirovo.silkAH.gui.ClickableMenu;
import dev.mirovo.silkAH.integration.PlaceholderHook;
import dev.mirovo.silkAH.integration.VaultHook;
import dev.mirovo.silkAH.listener.AuctionExpireListener;
import dev.mirovo.silkAH.manager.CategoryManager;
import dev.mirovo.silkAH.manager.ChatPromptManager;
import dev.mirovo.silkAH.manager.EconomyManager;
import dev.mirovo.silkAH.manager.LimitManager;
import dev.mirovo.silkAH.manager.ListingManager;
import dev.mirovo.silkAH.manager.PriceHistoryManager;
import dev.mirovo.silkAH.manager.ReputationManager;
import dev.mirovo.silkAH.manager.SettingsManager;
import dev.mirovo.silkAH.manager.SuggestionManager;
import dev.mirovo.silkAH.manager.WatchlistManager;
import dev.mirovo.silkAH.storage.Database;
import dev.mirovo.silkAH.util.MessageService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class SilkAH extends JavaPlugin implements Listener {
    private MessageService messages;
    private ListingManager listingManager;
    private LimitManager limitManager;
    private EconomyManager economyManager;
    private PriceHistoryManager priceHistoryManager;
    private WatchlistManager watchlistManager;
    private SettingsManager settingsManager;
    private ReputationManager reputationManager;
    private CategoryManager categoryManager;
    private ChatPromptManager chatPromptManager;
    private SuggestionManager suggestionManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        messages = new MessageService(this);
        Database database = new Database(getDataFolder());
        limitManager = new LimitManager(this);
        categoryManager = new CategoryManager(this);
        economyManager = new EconomyManager();
        priceHistoryManager = new PriceHistoryManager(database);
        reputationManager = new ReputationManager(database);
        settingsManager = new SettingsManager(database);
        watchlistManager = new WatchlistManager(this, database);
        listingManager = new ListingManager(this, database);
        chatPromptManager = new ChatPromptManager(this);
        suggestionManager = new SuggestionManager(this);

        AhCommand ah = new AhCommand(this);
        // getCommand gives null when plugin.yml declares no ah command, so that declaration is
        // required; one AhCommand instance both runs and tab-completes it.
        getCommand("ah").setExecutor(ah);
        getCommand("ah").setTabCompleter(ah);
        getServer().getPluginManager().registerEvents(chatPromptManager, this);
        getServer().getPluginManager().registerEvents(new AuctionExpireListener(this), this);
        // Registering the plugin itself is what makes onInventoryClick and onJoin below receive
        // events.
        getServer().getPluginManager().registerEvents(this, this);

        VaultHook.setup(this);
        PlaceholderHook.register(this);
        getMessages().printConsoleLogo();
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that follows an onEnable which failed before the listing
        // manager was built.
        if (listingManager != null) {
            getListingManager().shutdown();
        }
    }

    /** Menus handle their own clicks; the items in them are never taken. */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the view, so while a menu is open even clicks in
        // the player's own inventory are cancelled and passed to the menu.
        if (event.getInventory().getHolder() instanceof ClickableMenu menu) {
            event.setCancelled(true);
            menu.onClick(event);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Loads the joining player's settings by UUID on every join.
        settingsManager.load(event.getPlayer().getUniqueId());
    }

    public MessageService getMessages() { return messages; }
    public ListingManager getListingManager() { return listingManager; }
    public LimitManager getLimitManager() { return limitManager; }
    public EconomyManager getEconomyManager() { return economyManager; }
    public PriceHistoryManager getPriceHistoryManager() { return priceHistoryManager; }
    public WatchlistManager getWatchlistManager() { return watchlistManager; }
    public SettingsManager getSettingsManager() { return settingsManager; }
    public ReputationManager getReputationManager() { return reputationManager; }
    public CategoryManager getCategoryManager() { return categoryManager; }
    public ChatPromptManager getChatPromptManager() { return chatPromptManager; }
    public SuggestionManager getSuggestionManager() { return suggestionManager; }
}
