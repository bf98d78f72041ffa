package com.calvovex.poster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.calvovex.poster.sync.SyncHelper;
import com.calvovex.poster.util.cloud.CloudManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * The base of the tests that talk to the server stand-in: starts it with the test data before each
 * test, points the app's settings at it, and does the host's part for started services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandIn {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected StandInServer server;

    @Before
    public void startStandIn() throws IOException {
        server = start();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer(0, "src/test/resources/standin.json");
        System.setProperty(SyncHelper.SERVER_SETTING, server.url());
        System.setProperty(CloudManager.UPLOAD_HOST_SETTING, URI.create(server.url()).getAuthority());
        System.setProperty(CloudManager.UPLOAD_TOKEN_SETTING, server.uploadToken());
        CloudManager.init(RuntimeEnvironment.getApplication());
        resetEventBus();
        return server;
    }

    /** A new default bus, so no screen of an earlier test takes this test's events. */
    public static void resetEventBus() {
        try {
            java.lang.reflect.Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for a sticky event of the type that a background request posts. */
    public static <T> T awaitSticky(Class<T> type) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            T event = EventBus.getDefault().getStickyEvent(type);
            if (event != null) return event;
        }
        throw new AssertionError("no sticky " + type.getSimpleName());
    }

    /**
     * Runs the main looper and every service the app starts, as the host would, until done.
     */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                runService(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call()) return;
        }
        throw new AssertionError("not done in time");
    }

    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        Method handle = android.app.IntentService.class.isAssignableFrom(type)
                ? android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class) : null;
        if (handle != null) {
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Lays the view out on a 480 x 2000 screen, so lists bind their rows. */
    public static <V extends android.view.View> V layout(V view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view;
    }

    /** A JPEG file of the given size. */
    public static File image(String name, int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }
}
