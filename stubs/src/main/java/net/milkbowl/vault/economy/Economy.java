// Stand-in for Vault's net.milkbowl.vault.economy.Economy (stubs/): only what SilkAH calls.
package net.milkbowl.vault.economy;

import org.bukkit.*;

public interface Economy {
    boolean has(OfflinePlayer player, double amount);
    double getBalance(OfflinePlayer player);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
