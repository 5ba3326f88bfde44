package com.mivorio.dev137436.app222581;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The one date format the feed tables keep their times in, written and read the same way. */
public final class DateFormats {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    private DateFormats() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String currentDate() {
        return format().format(new Date());
    }

    /** The date, or null for text not in the format. */
    public static Date parseDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
