/*
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves
 * the ad's place empty.
 */
package com.garvevik.whistle;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    /**
     * Would load a content ad into layout; shows none.
     */
    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /**
     * Would forget the ads loaded so far; there are none.
     */
    static void reset() {
    }
}
