/*
 * Stand-in for the support library's menu item helper under the short name the app's code uses,
 * which no registry serves: it shows and hides a menu item's progress through the framework's
 * MenuItem.setActionView.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Ends the item's progress. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the item's progress. */
    public static void b(MenuItem item) {
        item.setActionView(com.garvevik.whistle.R.layout.refresh_progress);
    }
}
