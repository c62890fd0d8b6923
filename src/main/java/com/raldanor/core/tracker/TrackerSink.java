package com.raldanor.core.tracker;

/**
 * Receives tracker state updates.
 */
@FunctionalInterface
public interface TrackerSink {
    /**
     * Receives each snapshot whole; its entries list is unmodifiable.
     */
    void update(TrackerState state);
}
