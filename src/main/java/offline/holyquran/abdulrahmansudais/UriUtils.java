/*
 * Static helpers that classify an Android Uri by scheme or string prefix and turn it into display
 * text or a dial address; the methods share no state and none calls another.
 */
package offline.holyquran.abdulrahmansudais;

import android.net.Uri;

/**
 * Tests and display forms of the addresses that the website screen handles.
 */
public final class UriUtils {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /**
     * The app's own links, which name one of its sections.
     */
    public static boolean isSpecialUri(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    public static String getDisplayString(Uri uri) {
        // Uri.decode undoes percent-encoding, so a space stored as %20 is shown as a space.
        return Uri.decode(uri.toString());
    }

    /**
     * Returns a tel: address in the tel:number form that the dialer takes.
     */
    public static Uri toDialUri(Uri uri) {
        return Uri.parse("tel:" + uri.getEncodedSchemeSpecificPart().replaceFirst("^//", ""));
    }

    /**
     * Pages bundled with the app.
     */
    public static boolean isInternalUri(Uri uri) {
        // A plain, case-sensitive string prefix test on the whole Uri text.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    public static String formatForDisplay(String text) {
        return text.trim();
    }
}
