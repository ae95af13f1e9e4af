/*
 * Gives every screen the same start-up: the subclass fills its content view, the toolbar becomes
 * the action bar, and a one-second timer then asks for ads. Subclasses change behaviour only by
 * overriding the hook methods, which all default to off or empty. The Up button depends on two
 * hooks that the subclass keeps in step: isParentReachable() enables it and
 * getParentClassNamesArray() names the screen it returns to.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. onCreate lets the subclass set its content view through the
 * setContentView() hook, then sets the layout's Toolbar up as the action bar when
 * isToolbarEnabled(). Once the toolbar's colour is known, onToolbarSwatchReady is called; there is
 * no page image, so the page swatch is always -1. Ads are loaded after start-up through
 * onDelayedAdLoad(). Up navigation is offered only when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay after start-up before the subclass is asked to load its ads.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created with the activity on the main thread, so the delayed ad load runs there too.
     */
    private final Handler handler = new Handler();

    /**
     * Tells whether a parent screen can be reached: true only when one of the screen's parent
     * class names is an activity of this app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * The style name (such as "material") is accepted for the caller's sake; reachability
         * depends only on the parent class names that the screen gives.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only screens of this base class can name parents, so any other activity has none.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String parent : parents) {
                // Null or empty names are skipped, so an array holding only blanks gives false.
                if (parent == null || parent.length() == 0) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a class that is not a
                    // declared activity of this package, so reaching the return means the parent
                    // exists. The first such name wins.
                    packageManager.getActivityInfo(new ComponentName(activity, parent), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookup below, because the toolbar can only be found once the
        // subclass's layout is in place.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when a parent can be reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Called even when the toolbar is off or missing.
        onToolbarSwatchReady(-1, -1);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may start finishing within the second and before onDestroy has
                // removed this callback; that case is caught here.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending runnable, including the ad load.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Sets the subclass's content view.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the toolbar's colours are known. A value of -1 means none.
     */
    protected void onToolbarSwatchReady(int pageSwatch, int toolbarColor) {
    }

    /**
     * Called after start-up, when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        // Both titles are set: the activity's, and the action bar's, which is null when the
        // toolbar is off.
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes a menu that the subclass inflated. The flag asks for the common items, of which
     * this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here only when isParentReachable() enabled Up. parents[0] is then the target, so
        // the array must not be empty whenever that returns true.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            Intent upIntent = new Intent();
            upIntent.setClassName(this, parents[0]);
            // navigateUpTo brings the parent forward and finishes this screen rather than stacking
            // a new copy of it.
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
