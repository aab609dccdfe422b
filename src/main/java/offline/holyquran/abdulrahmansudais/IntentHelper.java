/*
 * Launches other apps for the app's links: generic view intents, sections named by the app's own
 * link scheme, message intents and store pages. openMarketUri builds on openUrl: it tries the
 * store address first, then the web address, and shows a toast only when neither finds a handler.
 * The store-flavour methods return fixed answers in this build.
 */
package offline.holyquran.abdulrahmansudais;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Intents to other apps: web addresses, the app's own andromo: links, messages and store pages.
 */
public final class IntentHelper {

    private static final String DETAILS_PREFIX = "details?id=";

    private IntentHelper() {
    }

    /**
     * Opens the address in a viewer app; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the section that an andromo: link names by its class, e.g. andromo://Podcast_...;
     * returns false when it names none.
     */
    public static boolean handleUri(Activity activity, Uri uri) {
        return uri.getHost() != null && MainActivity.openSection(activity, uri.getHost());
    }

    /**
     * Builds the intent that writes a message to the sms: or smsto: address.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * This build's store is Google Play.
     */
    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isCustomMarket() {
        return false;
    }

    /**
     * Returns the package name of a details?id= store link, or "" for another link.
     */
    public static String toAmazonPath(String storeLink) {
        return storeLink.startsWith(DETAILS_PREFIX) ? storeLink.substring(DETAILS_PREFIX.length()) : "";
    }

    /**
     * No custom store is configured, so there is no address for it.
     */
    public static String getCustomMarketUri(Context context, String storeLink) {
        return null;
    }

    /**
     * Opens the store app at the primary address, or the web address when no store app takes it.
     */
    public static void openMarketUri(Context context, String primary, String webFallback) {
        // Only ActivityNotFoundException leads to the fallback; any other failure of startActivity
        // reaches the caller.
        try {
            openUrl(context, primary);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webFallback);
            } catch (ActivityNotFoundException noBrowser) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
