/*
 * Checks how the playlist screens build, show, save and reload their track lists: the bundled list
 * of Audio540010, and the list Audio540011 expands from a stub server and saves to a file. Helpers
 * read the laid-out RecyclerView rows: titles, visible texts, background colours, and context
 * menus read as group:id strings from the dialog a long-press opens. The last test drives
 * TrackListAdapter alone on a plain Activity, with a registered cache map, to see how rows follow
 * download state and player state. Tests that register a cache map or start the server undo it in
 * finally.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' track lists, as the app builds, expands, saves, loads and shows them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own host.
     */
    private final AppHost host = new AppHost();

    private <T extends Activity> T start(Class<T> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, screen);
        return Robolectric.buildActivity(screen, launch).setup().get();
    }

    private static String text(RecyclerView list, int row, int id) {
        TextView view = list.getChildAt(row).findViewById(id);
        // Returns null for a hidden view, so a test can tell a hidden description or status from
        // an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Counts only the rows laid out on screen, which covers the whole list for the three-track
     * lists used here.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list, i, R.id.row_title));
        }
        return titles;
    }

    /** Long-presses a row and reads the context menu it opens as "group:id" entries. */
    private static List<String> contextMenu(View row) {
        assertTrue(row.performLongClick());
        // The long-press opens the context menu as an AlertDialog whose list adapter holds the
        // MenuItems.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            entries.add(item.getGroupId() + ":" + item.getItemId());
        }
        // Dismissing it lets the next long-press's dialog be the latest one read.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    @Test
    public void audio540010ShowsItsBundledTracksAtOnce() {
        Audio540010 screen = start(Audio540010.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("Lagu Satu", "Lagu Dua", "Lagu Tiga"), titles(list));
        assertEquals("A short tone in A", text(list, 0, R.id.row_description));
        assertEquals(null, text(list, 2, R.id.row_description));
        assertFalse(new File(screen.getFilesDir(), "Audio540010_playlist.json").exists());
        assertEquals(Arrays.asList("6:1", "1:1", "2:1", "3:1", "4:1", "14:1"),
                contextMenu(list.getChildAt(1)));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void theListKeepsItsScrollPositionAcrossVisits() {
        ActivityController<Audio540010> first = Robolectric.buildActivity(Audio540010.class).setup();
        RecyclerView list = first.get().findViewById(R.id.recycler);
        list.scrollToPosition(2);
        shadowOf(getMainLooper()).idle();
        int shown = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > 0);
        first.pause().stop().destroy();

        list = (RecyclerView) Robolectric.buildActivity(Audio540010.class).setup().get().findViewById(R.id.recycler);
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void audio540011ExpandsFromTheHostSavesAndLoadsLater() throws Exception {
        StubServer server = AppHost.startServer();
        List<String> expanded = Arrays.asList("Placeholder Tone One", "Placeholder Tone Two", "Radio");
        try {
            ActivityController<Audio540011> first = Robolectric.buildActivity(Audio540011.class,
                    new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio540011.class)).setup();
            RecyclerView list = first.get().findViewById(R.id.recycler);
            File saved = new File(host.app.getFilesDir(), "Audio540011_playlist.json");
            host.await(() -> expanded.equals(titles(list)) && saved.exists());

            MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
            assertTrue(shadowOf(first.get()).clickMenuItem(R.id.refresh));
            // The refresh item's action view stays expanded while the refresh runs, so its
            // collapse marks the end.
            assertTrue(refresh.isActionViewExpanded());
            host.await(() -> !refresh.isActionViewExpanded()
                    && Audio540011_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
            first.pause().stop().destroy();
        } finally {
            server.stop();
        }

        // The host is down: the list can only come from the saved file.
        Audio540011 later = start(Audio540011.class);
        RecyclerView list = later.findViewById(R.id.recycler);
        host.await(() -> expanded.equals(titles(list)));

        MenuItem refresh = shadowOf(later).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(later).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio540011_PlaylistManager.readStatus(host.app));
        assertEquals(expanded, titles(list));
    }

    @Test
    public void refreshWhileATrackPlaysKeepsItCurrentAndTheNextFollows() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        StubServer server = AppHost.startServer();
        try {
            Audio540011 screen = Robolectric.buildActivity(Audio540011.class,
                    new Intent().putExtra("fromNotification", true)).setup().get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
            AudioService service = host.service(AudioService.class);
            screen.onTrackClick(1);
            host.await(service::isPlaying);
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.await(() -> !refresh.isActionViewExpanded());
            assertNotEquals(0, background(list, 1));
            shadowOf(service.player).invokeCompletionListener();
            host.settle(100);
            assertEquals("Radio", service.getCurrentItem().title);
        } finally {
            server.stop();
        }
    }

    @Test
    public void rowsShowDownloadStateHighlightTheCurrentTrackAndOfferWhatApplies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("Audio540011/playlist_1", "Songs").addTracks(
                new String[]{"http://localhost:8765/a.wav", "http://localhost:8765/b.wav", "http://localhost:8765/live"},
                new String[]{"A", "B", "Live"}, new String[]{"", "", ""},
                new String[]{"file", "file", "stream"}).build();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setDownloaded(playlist.getUri(0), true);
        cache.setProgress(playlist.getUri(1), 40, CacheItem.CacheStatus.DOWNLOADING);
        // The map is registered through a static call, so the finally block clears it for later
        // tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        final List<Integer> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new TrackListAdapter(activity, new TrackListAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int index) {
                taps.add(index);
            }
        }, null, playlist, R.layout.audio_list_row_audio540011));
        activity.setContentView(list);
        try {
            // Marks row 0 as current and playing before rebinding, so the rows are drawn with that
            // state.
            playlist.setCurrentIndex(0);
            playlist.playerState = AudioService.State.Playing;
            list.getAdapter().notifyDataSetChanged();
            shadowOf(getMainLooper()).idle();
            assertEquals("Downloaded", text(list, 0, R.id.row_status));
            assertEquals("Downloading", text(list, 1, R.id.row_status));
            assertEquals(null, text(list, 2, R.id.row_status));
            assertEquals(Arrays.asList("19:0", "16:0", "17:0", "18:0"), contextMenu(list.getChildAt(0)));
            assertEquals(Arrays.asList("13:1", "14:1"), contextMenu(list.getChildAt(1)));
            assertEquals(Arrays.asList("14:2"), contextMenu(list.getChildAt(2)));
            int playing = background(list, 0);
            assertEquals(0, background(list, 1));

            playlist.playerState = AudioService.State.Paused;
            // Marking row 0 not downloaded and paused changes both its menu and its colour after
            // the rebind.
            cache.setDownloaded(playlist.getUri(0), false);
            list.getAdapter().notifyDataSetChanged();
            shadowOf(getMainLooper()).idle();
            assertEquals(Arrays.asList("11:0", "12:0", "15:0", "17:0", "18:0"), contextMenu(list.getChildAt(0)));
            assertNotEquals(0, background(list, 0));
            assertNotEquals(playing, background(list, 0));

            list.getChildAt(2).performClick();
            assertEquals(Arrays.asList(2), taps);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    /**
     * 0 stands for a row with no background; any other background is read as a ColorDrawable.
     */
    private static int background(RecyclerView list, int row) {
        android.graphics.drawable.Drawable drawable = list.getChildAt(row).getBackground();
        return drawable == null ? 0 : ((android.graphics.drawable.ColorDrawable) drawable).getColor();
    }
}
