/*
 * Keeps the Economy provider found through Bukkit's services manager in a static field that
 * EconomyManager reads on every call.
 */
package dev.mirovo.silkAH.integration;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Finds Vault's Economy when a plug-in named Vault is present. No hard dependency on Vault.
 */
public final class VaultHook {
    private static Economy economy;

    private VaultHook() {}

    public static boolean setup(Plugin plugin) {
        // Clearing first means a later setup that fails leaves null, not the provider from an
        // earlier call.
        economy = null;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        economy = rsp.getProvider();
        return economy != null;
    }

    public static Economy getEconomy() {
        return economy;
    }
}
