/*
 * Holds no state; both the constructor and shutdown do nothing.
 */
package dev.mirovo.silkAH.manager;

public class WebSyncManager {
    public WebSyncManager() {
    }

    public void shutdown() {
        // no-op
    }
}
