package com.mivorio.dev640283.app692965;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: which store the device has, and opening a store page with a web fallback.
 */
final class MarketUtils {

    private MarketUtils() {
    }

    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isOtherStore() {
        return false;
    }

    /** The id= value of a details?id=... sub-link, else "". */
    static String resolveId(String sublink) {
        if (sublink != null && sublink.startsWith("details?")) {
            String id = Uri.parse("http://x/" + sublink).getQueryParameter("id");
            if (id != null) {
                return id;
            }
        }
        return "";
    }

    /** The link of another store for the sub-link; null when unknown. */
    static String findStoreLink(Context context, String sublink) {
        return null;
    }

    /** Opens the uri; if nothing can handle it, opens the web fallback instead. */
    static boolean openUri(Context context, String uri, String webFallback) {
        try {
            context.startActivity(viewIntent(uri));
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(webFallback));
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
