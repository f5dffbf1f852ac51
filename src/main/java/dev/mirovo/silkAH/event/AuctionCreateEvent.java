package dev.mirovo.silkAH.event;

import dev.mirovo.silkAH.model.Listing;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A custom Bukkit event for a new listing being created
 * on the auction house.
 */
public class AuctionCreateEvent extends Event {
    /**
     * Shared by all instances. Both accessors below must return this same list so Bukkit delivers
     * the event to registered listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;

    public AuctionCreateEvent(Listing listing) {
        this.listing = listing;
    }

    /**
     * Gets the {@link Listing} that was created.
     *
     * @return The new listing.
     */
    public Listing getListing() {
        return listing;
    }

    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit needs this static lookup when listeners register.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
