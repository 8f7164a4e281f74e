/*
 * Resolves a display title for an activity index. It looks up the class name in a string array,
 * asks the package manager for that activity's label, and falls back to the application label.
 */
package com.garvevik.whistle;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of an activity listed in activity_000_classes, from its manifest label; the app's
 * label when the index is not listed.
 */
final class DefaultTitles {
    private DefaultTitles() {
    }

    static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative index, or one past the array's end, skips the lookup and goes straight to the
        // app label.
        if ((activityIndex >= 0) && (activityIndex < classes.length)) {
            try {
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest; fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
