/*
 * Tries a fixed list of patterns in order and returns the first date that uses up the whole
 * trimmed text, so a match on only a prefix of the text is rejected.
 */
package offline.holyquran.abdulrahmansudais;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates a feed or a track's tags give: an RSS pubDate (RFC 822), an ISO date, or a year.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    private DateParser() {
    }

    /**
     * Returns the date, or null when the text is in none of the known forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // A new format is made for each attempt, so no SimpleDateFormat state is shared
            // between calls. Locale.US lets English day and month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            // For "2020abc", the yyyy pattern stops at index 4, which is less than the length of
            // 7, so that result is rejected.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
