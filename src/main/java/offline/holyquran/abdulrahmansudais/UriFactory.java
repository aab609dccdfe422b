/*
 * Stateless helpers that turn an address into the form passed on in intents.
 */
package offline.holyquran.abdulrahmansudais;

import android.net.Uri;

/**
 * Normal forms of the addresses that the website screen hands to other apps.
 */
public final class UriFactory {

    private UriFactory() {
    }

    /**
     * Returns the address as it is, whatever the flags.
     */
    public static Uri normalize(Uri uri, int flags) {
        return uri;
    }

    /**
     * The address with its scheme in lower case, as the platform's intent matching expects.
     */
    public static Uri normalize(Uri uri) {
        // Only the scheme changes, so "HTTP:" becomes "http:" while host and path stay as given.
        return uri.normalizeScheme();
    }
}
