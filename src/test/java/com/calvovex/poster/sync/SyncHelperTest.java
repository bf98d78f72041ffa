/*
 * Checks requestManualSync against the StandInServer. A request Bundle carries the API path and
 * JSON parameters, and the reply arrives as a sticky JsonObject event tagged with arg_api_name.
 * The reply's data is also written to the content provider. A search reply fills the posters
 * table, and a stopped server yields a sticky ExceptionEvent instead.
 */
package com.calvovex.poster.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.calvovex.poster.StandIn;
import com.calvovex.poster.provider.PosterContract;
import com.google.gson.JsonObject;

import org.junit.Test;

public class SyncHelperTest extends StandIn {

    /**
     * params is the request body as a JSON string, for example a user_id for the user API.
     */
    private static Bundle request(String api, String params) {
        Bundle args = new Bundle();
        args.putString("arg_api_name", api);
        args.putString("arg_params", params);
        return args;
    }

    @Test
    public void replyComesBackStickyWithItsApiNameAndIsStored() throws Exception {
        SyncHelper.requestManualSync(context, request("/api/user/get", "{\"user_id\":\"u1\"}"));
        JsonObject reply = StandIn.awaitSticky(JsonObject.class);
        assertEquals("/api/user/get", reply.get("arg_api_name").getAsString());
        assertEquals("success", reply.get("status").getAsString());
        Cursor cursor = context.getContentResolver().query(PosterContract.Users.buildUserUri("u1"),
                new String[]{"user_fullname"}, null, null, null);
        cursor.moveToFirst();
        // The stored name comes from the test data file the server was started with, not from the
        // request.
        assertEquals("张三", cursor.getString(0));
    }

    @Test
    public void searchRepliesReplaceTheListWithBracketedPicsAndGps() throws Exception {
        SyncHelper.requestManualSync(context, request("/api/poster/search",
                "{\"keyword\":\"咖啡\",\"latitude\":\"39.965903\",\"longitude\":\"116.467448\",\"page\":\"1\",\"pageSize\":\"10\"}"));
        StandIn.awaitSticky(JsonObject.class);
        Cursor cursor = context.getContentResolver().query(PosterContract.Posters.CONTENT_URI,
                new String[]{"poster_id", "poster_pics", "poster_gps"}, null, null, null);
        // The server's reply to this search holds a single poster, whose id is near.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("near", cursor.getString(0));
        assertEquals("[http://poster.example/c.jpg]", cursor.getString(1));
        // pics and gps are stored as bracketed, comma-joined text, with gps as longitude then
        // latitude. These values come from the reply, not the request's 116.467448 and 39.965903.
        assertEquals("[116.4675,39.966]", cursor.getString(2));
    }

    @Test
    public void unreachableServerGivesStickyExceptionEvent() throws Exception {
        // Stopping the server first makes the request fail to connect.
        server.stop();
        SyncHelper.requestManualSync(context, request("/api/user/get", "{}"));
        assertNotNull(StandIn.awaitSticky(ExceptionEvent.class).errMessage);
    }
}
