/*
 * Finds every MAIN/LAUNCHER activity of the app's own package, expects exactly two, and launches
 * each one by the class name from its resolve info. It then checks that each action-bar title
 * equals the label the manifest gives that entry, and that every music-control view exists. A
 * third launcher entry would fail the count of two.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Each launcher entry of the manifest starts its screen, which shows its title and the music
 * controls.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void eachLauncherEntryShowsItsTitleAndControls() throws Exception {
        AppHost host = new AppHost();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // setPackage limits the query to this app, so launchers of other installed packages are
        // not counted.
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(2, entries.size());
        for (ResolveInfo entry : entries) {
            Intent launch = new Intent(main).setClassName(host.app, entry.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends AppCompatActivity> type =
                    (Class<? extends AppCompatActivity>) Class.forName(entry.activityInfo.name);
            AppCompatActivity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Settling lets the work the screen posts at start finish before the title is read.
            host.settle(200);
            assertEquals(host.app.getString(entry.activityInfo.labelRes),
                    String.valueOf(activity.getSupportActionBar().getTitle()));
            // Each screen must inflate all of these ids; a missing one fails with the entry being
            // tested.
            for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
                    R.id.indicator_shuffle, R.id.indicator_repeat, R.id.recycler}) {
                assertNotNull(activity.findViewById(id));
            }
        }
    }
}
