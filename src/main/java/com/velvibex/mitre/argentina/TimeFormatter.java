package com.velvibex.mitre.argentina;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds as "m:ss". */
    public static String formatTime(int millis) {
        return formatDuration(millis / 1000);
    }

    /** A duration in seconds as "m:ss". */
    public static String formatDuration(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** format with the downloaded and the total size, e.g. "%1$s of %2$s". */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** format with the downloaded size, e.g. "%s". */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in whole kilobytes, to fit a ProgressBar's int range. */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}
