package com.velvibex.mitre.argentina;

import android.content.Context;

/**
 * The screens the launcher lists: R.array.activity_000_item_classes with their titles in
 * R.array.activity_000_item_titles.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The launcher position of the screen className, or -1 when it is not listed. */
    public static int getActivityId(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_item_classes);
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at a launcher position; the app name for -1 or an unknown one. */
    public static String getActivityLabel(Context context, int activityId) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_item_titles);
        if (activityId >= 0 && activityId < titles.length) {
            return titles[activityId];
        }
        return context.getString(R.string.app_name);
    }
}
