/*
 * Holds one listing's values in final fields set by the constructor; the ItemStack is stored and
 * returned as given, not copied, so changes to it show through every getter call.
 */
package dev.mirovo.silkAH.model;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One auction listing: the item a seller put up, its price and when it expires.
 */
public class Listing {
    private final UUID id;
    private final UUID seller;
    private final ItemStack item;
    private final double price;
    private final long expiresAt;

    public Listing(UUID id, UUID seller, ItemStack item, double price, long expiresAt) {
        this.id = id;
        this.seller = seller;
        this.item = item;
        this.price = price;
        this.expiresAt = expiresAt;
    }

    public UUID getId() { return id; }
    public UUID getSeller() { return seller; }
    public ItemStack getItem() { return item; }
    public double getPrice() { return price; }
    public long getExpiresAt() { return expiresAt; }
}
