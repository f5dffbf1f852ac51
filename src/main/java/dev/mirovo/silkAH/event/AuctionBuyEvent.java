package dev.mirovo.silkAH.event;

import dev.mirovo.silkAH.model.Listing;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A custom Bukkit event for a player buying a listing on the auction house.
 */
public class AuctionBuyEvent extends Event {
    /**
     * One list shared by every instance. getHandlers and the static getHandlerList must return
     * this same object, or listeners registered for the event are never called.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Listing listing;
    private final UUID buyer;

    public AuctionBuyEvent(Listing listing, UUID buyer) {
        this.listing = listing;
        this.buyer = buyer;
    }

    /**
     * Gets the {@link Listing} that was purchased.
     *
     * @return The purchased listing.
     */
    public Listing getListing() {
        return listing;
    }

    /**
     * Gets the UUID of the player who bought the listing.
     *
     * @return The buyer's UUID.
     */
    public UUID getBuyer() {
        return buyer;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when registering listeners, so it must stay
     * static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
