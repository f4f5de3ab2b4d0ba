package com.linecorp.lineselfie.android.helper.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a URL that a web page can't show itself (market:, tel:, mailto: and other app schemes) to
 * the app that handles it.
 */
public class UrlHandler {

    private final Activity owner;

    public UrlHandler(Activity owner) {
        this.owner = owner;
    }

    /**
     * @return true when an activity was started for the URL; false for http and https pages, and
     *         for a URL that no installed app handles, so that the web view loads them
     */
    public boolean startActivityForUrl(String url) {
        Uri uri = Uri.parse(url);
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        try {
            owner.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
