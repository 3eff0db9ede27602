package com.velvibex.mitre.argentina;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 (RSS pubDate, with or without the day name or the
 * seconds) and ISO 8601.
 */
public class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date in text, or null when it is in none of the known formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        for (String format : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(format, Locale.US).parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
