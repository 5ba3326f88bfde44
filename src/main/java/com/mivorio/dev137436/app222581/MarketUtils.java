package com.mivorio.dev137436.app222581;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store this build targets (the market_store setting, Google Play by default),
 * the app id in a sublink, and opening a link in the store app or else on the web.
 */
public final class MarketUtils {
    static String store = "google";

    private MarketUtils() {
    }

    public static boolean isAmazonBuild() {
        return "amazon".equals(store);
    }

    public static boolean isOtherMarketBuild() {
        return "other".equals(store);
    }

    public static boolean useAlternateStore() {
        return isOtherMarketBuild();
    }

    /** An Amazon device: a Kindle Fire reads the Amazon store whatever the build targets. */
    public static boolean isKindleFire() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.MODEL.startsWith("KF") || Build.MODEL.startsWith("Kindle Fire"));
    }

    /** The id= value of a sublink such as details?id=com.example, or "" where it has none. */
    public static String getMarketId(String subLink) {
        int start = subLink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = subLink.indexOf('&', start);
        return subLink.substring(start + 3, end < 0 ? subLink.length() : end);
    }

    public static String toAmazonAppId(String subLink) {
        return getMarketId(subLink);
    }

    /** The alternate store's link for a sublink, or null where the build names no such store. */
    public static String getAlternateStoreLink(Context context, String subLink) {
        String base = context.getString(R.string.alternate_store_url);
        return base.length() > 0 ? base + subLink : null;
    }

    public static String getMarketUrl(Context context, String subLink) {
        return getAlternateStoreLink(context, subLink);
    }

    /** Opens the local link; where nothing handles it, the online one; else tells the user. */
    public static void openMarketLink(Context context, String localLink, String onlineLink) {
        try {
            startView(context, localLink);
        } catch (ActivityNotFoundException e) {
            try {
                startView(context, onlineLink);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void startView(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
