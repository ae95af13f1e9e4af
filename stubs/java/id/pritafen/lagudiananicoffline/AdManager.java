/*
 * Static ad hooks for screens; neither call loads or shows anything.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad, and the screens' ad
 * container stays empty and hidden.
 */
public class AdManager {
    private AdManager() {
    }

    /** Loads no ad: empties the container, if there is one, and hides it. */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Called when a screen restarts; there is no ad to refresh, so it does nothing. */
    static void onActivityRestart() {
    }
}
