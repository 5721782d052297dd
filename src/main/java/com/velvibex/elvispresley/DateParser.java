/*
 * Turns an RSS or ISO 8601 feed date string into a Date by trying each pattern in turn; a string
 * that no pattern reads yields the epoch.
 */
package com.velvibex.elvispresley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads a feed's dates: RFC 822 (an RSS pubDate) and ISO 8601. */
public class DateParser {
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd"
    };

    /** The date a string names; the epoch when it names none. */
    public static Date parse(String date) {
        // Order matters: the date-only pattern reads the leading date of any longer string, so it
        // has to come last.
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return new Date(0);
    }
}
