// The stand-in server's economy (stubs/): Vault's Economy over in-memory balances per player UUID, starting at 0.
package standin;

import java.util.*;

import net.milkbowl.vault.economy.*;
import net.milkbowl.vault.economy.EconomyResponse.*;

import org.bukkit.*;

final class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    void set(UUID player, double balance) { balances.put(player, balance); }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return change(player, amount, -1); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return change(player, amount, 1); }

    /** Fails, changing nothing, for a negative amount or a withdrawal beyond the balance. */
    private EconomyResponse change(OfflinePlayer player, double amount, int sign) {
        double balance = getBalance(player);
        double after = balance + sign * amount;
        if (amount < 0 || after < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, amount < 0 ? "Negative amount" : "Insufficient funds");
        balances.put(player.getUniqueId(), after);
        return new EconomyResponse(amount, after, ResponseType.SUCCESS, null);
    }
}
