package dev.mirovo.silkAH.event;

import dev.mirovo.silkAH.model.Listing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A custom Bukkit event for an auction listing expiring.
 */
public class AuctionExpireEvent extends Event {
    /**
     * Shared by all instances. getHandlers and getHandlerList must return this same list for
     * listeners to receive the event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;

    public AuctionExpireEvent(Listing listing) {
        this.listing = listing;
    }

    /**
     * Gets the {@link Listing} that expired.
     *
     * @return The expired listing.
     */
    public Listing getListing() {
        return listing;
    }

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit needs this static lookup at registration.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
