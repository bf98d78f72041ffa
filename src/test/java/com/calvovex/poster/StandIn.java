package com.calvovex.poster;

import com.calvovex.poster.sync.SyncHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import server.StandInServer;

/**
 * Starts the server stand-in with the test data and points the app's server setting at it.
 */
public class StandIn {
    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer(0, "src/test/resources/standin.json");
        System.setProperty(SyncHelper.SERVER_SETTING, server.url());
        EventBus.getDefault().removeAllStickyEvents();
        return server;
    }

    /** Waits for a sticky event of the type that a background request posts. */
    public static <T> T awaitSticky(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T event = EventBus.getDefault().getStickyEvent(type);
            if (event != null) return event;
        }
        throw new AssertionError("no sticky " + type.getSimpleName());
    }
}
