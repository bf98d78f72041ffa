/*
 * Turns an api request described by a Bundle into a form POST and runs it on a shared
 * single-thread executor, so requests never overlap and finish in submission order.
 * requestManualSync parses the params, calls post and tags the reply with its api name. It hands a
 * successful reply to store before posting it, so subscribers find the provider already updated.
 * store picks its work by api name: a poster list is replaced wholesale, a user row is deleted and
 * reinserted, and a published shoot's local row is deleted.
 */
package com.calvovex.poster.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvovex.poster.provider.PosterContract;
import com.calvovex.poster.provider.PosterQuery;
import com.calvovex.poster.util.LogUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends api requests one after another, in the order asked, on one background thread; stores what
 * each reply carries into the provider and posts the reply, with "arg_api_name" added, as a sticky
 * JsonObject; a failed request is posted as a sticky ExceptionEvent.
 */
public class SyncHelper {
    private static final String TAG = LogUtils.makeLogTag(SyncHelper.class);

    /** The setting that points every request at a server; the app's own host is its default. */
    public static final String SERVER_SETTING = "poster.server";
    private static final String DEFAULT_SERVER = "http://app.example";

    /**
     * Static, so every screen shares the one queue; a slow request delays every request queued
     * after it.
     */
    private static final ExecutorService SYNC_THREAD = Executors.newSingleThreadExecutor();

    public static String getServerUrl() {
        // The property is read on every request, so changing it redirects later requests without a
        // restart.
        return System.getProperty(SERVER_SETTING, DEFAULT_SERVER);
    }

    public static void requestManualSync(final Context context, final Bundle args) {
        // Only the application context goes into the queued task, which may run after the calling
        // activity has gone.
        final Context appContext = context.getApplicationContext();
        SYNC_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                // arg_api_name is a path appended to the server url; a missing arg_params counts
                // as "{}".
                String apiName = args.getString("arg_api_name");
                try {
                    // Params that do not parse to a JSON object throw and end up as an
                    // ExceptionEvent.
                    JsonObject params = new JsonParser().parse(args.getString("arg_params", "{}")).getAsJsonObject();
                    JsonObject reply = new JsonParser().parse(post(apiName, params)).getAsJsonObject();
                    // Every JsonObject subscriber receives every reply, so this tag lets each one
                    // pick out its own.
                    reply.addProperty("arg_api_name", apiName);
                    // If store throws, the reply is never posted and an ExceptionEvent goes out
                    // instead.
                    store(appContext, apiName, params, reply, args.getString("arg_bundle_data"));
                    // Sticky, so a screen that registers later with registerSticky still receives
                    // the last reply; a handler can remove it once it has dealt with it.
                    EventBus.getDefault().postSticky(reply);
                } catch (Exception e) {
                    LogUtils.LOGD(TAG, "Sync of " + apiName + " failed: " + e);
                    // An exception without a message falls back to its toString, so errMessage is
                    // never null.
                    EventBus.getDefault().postSticky(new ExceptionEvent(e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
        });
    }

    /**
     * Posts the params as a form (values that are not strings as their JSON) and returns the reply.
     */
    public static String post(String apiName, JsonObject params) throws IOException {
        // JSON null values are left out, and arrays and objects are sent as their JSON text:
        // {"keyword":"tea","page":2,"ids":[1,2]} becomes keyword=tea&page=2&ids=%5B1%2C2%5D.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(
                    value.isJsonPrimitive() ? value.getAsString() : value.toString(), "UTF-8"));
        }
        // apiName is concatenated straight onto the server url, so it must begin with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl() + apiName).openConnection();
        // 15 s to connect and 30 s for each read; a timeout surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Sending a body makes HttpURLConnection use POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        // Any status from 400 up throws before the body is read, so the server's error text is not
        // returned.
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new IOException("HTTP " + code + " for " + apiName);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The whole body is buffered and then decoded once as UTF-8, so multibyte characters split
        // across reads stay intact.
        return bytes.toString("UTF-8");
    }

    private static void store(Context context, String apiName, JsonObject params, JsonObject reply, String bundleData) {
        // Only replies whose status is "success" change the provider; other replies are still
        // posted by the caller.
        if (!reply.has("status") || !"success".equals(reply.get("status").getAsString())) return;
        ContentResolver resolver = context.getContentResolver();
        if ("/api/poster/search".equals(apiName)) {
            // The posters near the user (no keyword) are home's list; a keyword's are the search list.
            String list = params.has("keyword") && !params.get("keyword").getAsString().isEmpty()
                    ? PosterContract.Posters.LIST_SEARCH : PosterContract.Posters.LIST_HOME;
            // Only rows of that one list are deleted, so the home, search and mine lists coexist
            // in one table.
            replacePosters(resolver, reply, PosterContract.Posters.POSTER_LIST + " = ?", new String[]{list}, list, 0);
        } else if ("/api/poster/my_posters".equals(apiName)) {
            replacePosters(resolver, reply, PosterContract.Posters.POSTER_LIST + " = ?",
                    new String[]{PosterContract.Posters.LIST_MINE}, PosterContract.Posters.LIST_MINE, 0);
        } else if ("/api/poster/get_favorite".equals(apiName)) {
            // Favorites are matched by the flag, not by list, so their rows get a null poster_list
            // and a flag of 1.
            replacePosters(resolver, reply, PosterContract.Posters.POSTER_FAVORITE + " = 1", null, null, 1);
        } else if (("/api/user/get".equals(apiName) || "/api/user/login".equals(apiName)
                || "/api/user/update".equals(apiName)) && reply.has("user")) {
            JsonObject user = reply.getAsJsonObject("user");
            // A server field "fullname" or "user_fullname" both land in user_fullname; fields with
            // no matching column are dropped.
            ContentValues values = toValues(user, "user_", Arrays.asList(PosterContract.Users.COLUMNS));
            Uri users = PosterContract.addCallerIsSyncAdapterParameter(PosterContract.Users.CONTENT_URI);
            // Deleting before inserting keeps a single row per user_id.
            resolver.delete(users, "user_id = ?", new String[]{values.getAsString("user_id")});
            resolver.insert(users, values);
        } else if ("/api/poster/publish".equals(apiName) && bundleData != null) {
            // bundleData is a JSON object holding the published shoot's shoot_id, and the matching
            // local shoot row is removed.
            String shootId = new JsonParser().parse(bundleData).getAsJsonObject().get("shoot_id").getAsString();
            resolver.delete(PosterContract.Shoots.CONTENT_URI, "shoot_id = ?", new String[]{shootId});
        }
    }

    private static void replacePosters(ContentResolver resolver, JsonObject reply, String selection,
                                       String[] selectionArgs, String list, int favorite) {
        // The provider reads only path segments, so the added parameter does not change how it
        // handles the call.
        Uri uri = PosterContract.addCallerIsSyncAdapterParameter(PosterContract.Posters.CONTENT_URI);
        // Old rows go even when the reply has no posters array, so such a reply empties the list.
        resolver.delete(uri, selection, selectionArgs);
        if (!reply.has("posters")) return;
        List<String> columns = Arrays.asList(PosterQuery.PROJECTION);
        JsonArray array = reply.getAsJsonArray("posters");
        ContentValues[] rows = new ContentValues[array.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = toValues(array.get(i).getAsJsonObject(), "poster_", columns);
            rows[i].put(PosterContract.Posters.POSTER_LIST, list);
            rows[i].put(PosterContract.Posters.POSTER_FAVORITE, favorite);
        }
        // PosterProvider does not override bulkInsert, so ContentProvider's default inserts one
        // row at a time, each with its own change notification and no shared transaction.
        resolver.bulkInsert(uri, rows);
    }

    /**
     * Each field that names a column once prefixed; arrays are kept in the bracketed form "[a,b]"
     * the cards split.
     */
    private static ContentValues toValues(JsonObject object, String prefix, List<String> columns) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // The prefix is added only when missing: "title" becomes "poster_title", while
            // "poster_title" stays as it is.
            String column = entry.getKey().startsWith(prefix) ? entry.getKey() : prefix + entry.getKey();
            JsonElement value = entry.getValue();
            // Skipping JSON nulls leaves the column unset, so it gets null or the table's default.
            if (!columns.contains(column) || value.isJsonNull()) continue;
            if (value.isJsonArray()) {
                // ["a","b"] becomes "[a,b]" and an empty array becomes "[]"; each element must be
                // a primitive for getAsString.
                StringBuilder builder = new StringBuilder("[");
                for (JsonElement element : value.getAsJsonArray()) {
                    if (builder.length() > 1) builder.append(',');
                    builder.append(element.getAsString());
                }
                values.put(column, builder.append(']').toString());
            } else {
                // Numbers and booleans are stored as text (3 becomes "3"), and nested objects as
                // their JSON.
                values.put(column, value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        }
        return values;
    }
}
