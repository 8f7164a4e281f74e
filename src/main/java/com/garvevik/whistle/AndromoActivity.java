/*
 * Base activity for the app's screens. onCreate runs the framework's setup and then the subclass's
 * setContentView hook, so a subclass's layout is already in place when its own onCreate code
 * continues after super.onCreate. Subclasses answer the abstract questions about titles,
 * analytics, window colour and parents. ParentReachability reads the parent class names through
 * getParentClassNamesArray.
 */
package com.garvevik.whistle;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook and titles
 * the action bar.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen's parent, the first other class of its parent class names, is a
     * screen of this app.
     */
    public static class ParentReachability {
        /**
         * Returns true as soon as one listed parent name, prefixed with the activity's package,
         * differs from the activity's own class name. Any activity that is not an AndromoActivity,
         * or an empty array, gives false. Example: com.a.Detail with parents {"Home"} compares
         * against com.a.Home and gives true; with {"Detail"} it gives false.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String self = activity.getClass().getName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!self.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    /**
     * Sets the screen's layout; called from onCreate before the screen looks up its views.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when the toolbar's colour is known.
     */
    protected void onToolbarSwatchReady(int newToolbarSwatch, int oldToolbarSwatch) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
