/*
 * Immutable value holding median, low and high prices with an integer volume.
 */
package dev.mirovo.silkAH.model;

public record PriceStats(double median, double low, double high, int volume) {}
