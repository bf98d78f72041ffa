/*
 * Runs the start command as a Robolectric test. It starts the StandInServer through StandIn.start,
 * or replaces it with one loaded from the -Ddata file, and then launches the manifest's launcher
 * activity. It drives the main looper and any started services until the home list has rows. It
 * then lays the list out so rows get bound, and prints the action bar title followed by one line
 * per bound row: shop name, distance and location.
 */
package com.calvovex.poster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The start command's host part (not one of the tests): starts the server stand-in, launches the
 * activity of the manifest's launcher intent and prints what the home screen shows.
 * Run: mvn -q test -Dtest=Start [-Ddata=file.json]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StandInServer server = StandIn.start();
        // A data file brings a fresh server on a new port, and only SERVER_SETTING is pointed at
        // it again.
        if (System.getProperty("data") != null) {
            server.stop();
            server = new StandInServer(0, System.getProperty("data"));
            System.setProperty(com.calvovex.poster.sync.SyncHelper.SERVER_SETTING, server.url());
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is loaded by name from the launcher intent's component, so the
        // command follows whatever the manifest marks as launcher.
        final Activity home = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
        final RecyclerView list = (RecyclerView) home.findViewById(R.id.posters_fragment);
        StandIn.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting for at least one adapter row means the first list load from the server
                // has been stored and shown.
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // Before layout the RecyclerView has no child views, so the loop below would print
        // nothing.
        StandIn.layout(list);
        System.out.println("== " + ((AppCompatActivity) home).getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(text(list, i, R.id.shop_name) + " | " + text(list, i, R.id.distance) + " | "
                    + text(list, i, R.id.location));
        }
        server.stop();
    }

    /**
     * The row index counts bound child views, not adapter positions, and id must name a TextView
     * inside that row.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
