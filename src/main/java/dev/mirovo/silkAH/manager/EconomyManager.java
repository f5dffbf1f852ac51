/*
 * Every method looks up VaultHook's economy at call time, so it follows the latest setup; with no
 * economy, has, withdraw and deposit return false and getBalance returns 0.0.
 */
package dev.mirovo.silkAH.manager;

import dev.mirovo.silkAH.integration.VaultHook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Money operations through Vault's Economy; unavailable when Vault has none.
 */
public class EconomyManager {

    public boolean isAvailable() {
        return VaultHook.getEconomy() != null;
    }

    public boolean has(Player player, double amount) {
        Economy eco = VaultHook.getEconomy();
        return eco != null && eco.has(player, amount);
    }

    public double getBalance(Player player) {
        Economy eco = VaultHook.getEconomy();
        return eco == null ? 0.0 : eco.getBalance(player);
    }

    public boolean withdraw(Player player, double amount) {
        Economy eco = VaultHook.getEconomy();
        // Success comes from the transaction response, so a refused withdrawal also returns false.
        return eco != null && eco.withdrawPlayer(player, amount).transactionSuccess();
    }

    /**
     * Takes an OfflinePlayer, so a payee need not be online.
     */
    public boolean deposit(OfflinePlayer player, double amount) {
        Economy eco = VaultHook.getEconomy();
        return eco != null && eco.depositPlayer(player, amount).transactionSuccess();
    }
}
