/*
 * A shared, stateless instance that sends plain text through the system chooser.
 */
package com.calvovex.poster.util;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a text and its url through the apps the user picks.
 */
public class ShareManager {
    private static final ShareManager INSTANCE = new ShareManager();

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    public void share(Context context, String title, String content, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Content and url go into one text joined by a space; the title serves as both the subject
        // and the chooser heading.
        intent.putExtra(Intent.EXTRA_TEXT, content + " " + url);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
