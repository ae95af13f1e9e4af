/*
 * Checks the track-info dialog and sharing on Audio540010, whose tracks are assets, and
 * Audio540011, whose playlist is expanded from a local server started by remoteScreen.
 * Context-menu group 6 asks for info, and group 4 shares. Info shows a ProgressDialog while the
 * lookup runs, then an AlertDialog with title, artist, description and status sections; text()
 * reads a hidden section as null. The server is stopped in tearDown, and the status-page parser is
 * checked directly.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Track info and share, on both screens as the app joins them; the stand-in host serves
 * Audio540011's songs and stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Set by remoteScreen; a test that stops it early clears it so tearDown does not stop it
     * twice.
     */
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Audio540011 with its playlist expanded from the stand-in host: songs 0 and 1, stream 2. */
    private ActivityController<Audio540011> remoteScreen() throws Exception {
        server = AppHost.startServer();
        ActivityController<Audio540011> controller = Robolectric.buildActivity(Audio540011.class).setup();
        Audio540011 activity = controller.get();
        // The playlist is expanded in the background, so the screen is usable only once its
        // adapter holds the three tracks.
        host.await(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 3);
        return controller;
    }

    /**
     * The screens read the group to pick the action and the item id as the track index;
     * RingtoneTest uses this too.
     */
    static RoboMenuItem menuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Returns the adapter's own item, so changes made here to its type or uri are what the screen
     * acts on next.
     */
    static AudioItem track(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((TrackListAdapter) list.getAdapter()).getItem(index);
    }

    /** Waits for the lookup to end in the track-info dialog and returns it. */
    private Dialog infoDialog() {
        // The progress dialog comes first, so waiting for a showing AlertDialog waits for the
        // lookup to end.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden sections read as null, so assertNull shows a section is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamInfoShowsServerStatusAndSurvivesRotation() throws Exception {
        ActivityController<Audio540011> controller = remoteScreen();
        Audio540011 activity = controller.get();
        assertEquals("http://localhost:8765/live", track(activity, 2).uri);
        // Group 6, index 2 asks for info on the live stream; the progress dialog must be the first
        // thing shown.
        activity.onContextItemSelected(menuItem(6, 2));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Dialog dialog = infoDialog();
        assertEquals("Radio\n\n" + StubServer.STREAM_TITLE, text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        // Only the start of the status is fixed; it is passed as the failure message so a mismatch
        // shows the full text.
        assertTrue(status, status.startsWith("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0"));
        assertEquals("The live radio stream", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));

        // The system shows the managed dialog again in the new activity; Robolectric leaves that to us.
        controller.recreate();
        host.settle(300);
        // The rebuilt activity must produce the same status and title text as before rotation.
        controller.get().showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals("Radio\n\n" + StubServer.STREAM_TITLE, text(dialog, R.id.title_text));
    }

    @Test
    public void assetInfoShowsTitleAndDescription() throws Exception {
        // Every file descriptor is mapped to the key "asset", so the metadata added under it is
        // returned when the screen reads any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Audio540010 activity = Robolectric.buildActivity(Audio540010.class).setup().get();
        host.settle(300);
        activity.onContextItemSelected(menuItem(6, 0));

        Dialog dialog = infoDialog();
        assertEquals("Lagu Satu", text(dialog, R.id.title_text));
        assertEquals("A short tone in A", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));

        // Audio540010 shows a failed read as it shows a read; Audio540011 shows the failure in
        // the artist section, so there only a read leaves it empty.
        Audio540011 remote = remoteScreen().get();
        // Track 1 is made an asset pointing at lagu1.wav, so the lookup takes the asset path and
        // succeeds.
        track(remote, 1).trackType = TrackType.ASSET;
        track(remote, 1).uri = "lagu1.wav";
        remote.onContextItemSelected(menuItem(6, 1));
        dialog = infoDialog();
        assertEquals(track(remote, 1).title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void unreadableRemoteFileShowsUnavailableText() throws Exception {
        Audio540011 activity = remoteScreen().get();
        // Track 0 is a remote file whose details cannot be read; the failure text goes in the
        // artist section while the title still comes from the track.
        activity.onContextItemSelected(menuItem(6, 0));

        Dialog dialog = infoDialog();
        assertEquals("Status unavailable\nThe file's details could not be read.", text(dialog, R.id.artist_text));
        assertEquals(track(activity, 0).title, text(dialog, R.id.title_text));
    }

    @Test
    public void assetThatCannotOpenShowsInfoAndRemovesProgress() throws Exception {
        Audio540011 activity = remoteScreen().get();
        // The type is set to ASSET but the uri stays remote, so opening it as an asset fails. The
        // progress dialog (id 3) must be removed and the info dialog still shown.
        track(activity, 1).trackType = TrackType.ASSET;
        activity.onContextItemSelected(menuItem(6, 1));
        host.settle(300);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Track info\n\nThe track cannot be queried.", text(dialog, R.id.artist_text));

        Audio540010 offline = Robolectric.buildActivity(Audio540010.class).setup().get();
        host.settle(300);
        // On Audio540010 a missing asset still leaves dialog 2 showing with the track's title, as
        // for a successful read.
        track(offline, 2).uri = "missing.wav";
        offline.onContextItemSelected(menuItem(6, 2));
        host.settle(300);
        assertNull(shadowOf(offline).getDialogById(3));
        assertTrue(shadowOf(offline).getDialogById(2).isShowing());
        assertEquals("Lagu Tiga", text(shadowOf(offline).getDialogById(2), R.id.title_text));
    }

    @Test
    public void cancellingProgressStopsTheFetch() throws Exception {
        Audio540011 activity = remoteScreen().get();
        // The paused executor holds the background lookup until runAll, so the cancel happens
        // before the fetch starts.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity.onContextItemSelected(menuItem(6, 2));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        executor.runAll();
        host.settle(500);
        // Dialog.cancel() only hides it; the app's cancel also removes the progress dialog and
        // stops the fetch, so no info dialog follows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void toolbarShareSendsPlayingTrackWithItsUrl() throws Exception {
        Audio540011 activity = remoteScreen().get();
        activity.onTrackClick(0);
        // Tapping track 0 starts playback, and the share text uses the now-playing text, so the
        // test waits until the service plays.
        AudioService service = host.service(AudioService.class);
        host.await(service::isPlaying);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A remote track's share text is the now-playing text followed by its URL.
        assertEquals("Listening to " + service.getNowPlayingText() + " " + track(activity, 0).uri,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuShareSendsChosenTrack() {
        Audio540010 activity = Robolectric.buildActivity(Audio540010.class).setup().get();
        host.settle(300);
        // Group 4, index 1 shares the asset "Lagu Dua" as plain text; only its title follows
        // "Listening to".
        activity.onContextItemSelected(menuItem(4, 1));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Lagu Dua", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusPageParse() throws IOException {
        // Comma-separated fields inside the body give current, status, peak, max, unique and
        // bitrate in that order. Everything after the sixth comma is the song title, commas
        // included.
        PlaylistResult result = ShoutcastInfoTask.parse(
                "<html><body>3,1,7,32,5,128,Artist - Song, Part 2</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(7, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, Part 2", result.getSongTitle());
        // An empty title after the sixth comma is allowed; status 0 reads as offline.
        assertEquals(0, ShoutcastInfoTask.parse("<body>0,0,0,10,0,64,</body>").streamStatus);
        // Five fields, a non-number in a numeric field, and empty input must each throw
        // IOException.
        for (String bad : new String[]{"<body>3,1,7,32,5</body>", "<body>3,x,7,32,5,128,Song</body>", ""}) {
            try {
                ShoutcastInfoTask.parse(bad);
                // AssertionError is not an IOException, so it escapes the catch and fails the test
                // when parse accepts bad input.
                throw new AssertionError(bad);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void unreachableStatusPageShowsUnavailableText() throws Exception {
        ActivityController<Audio540011> controller = remoteScreen();
        // The server stops only after the playlist is loaded, so just the stream's status fetch
        // fails.
        server.stop();
        server = null;
        Audio540011 activity = controller.get();
        activity.onContextItemSelected(menuItem(6, 2));
        Dialog dialog = infoDialog();
        assertEquals("Status unavailable\n\nThe stream server did not give its status.",
                text(dialog, R.id.shoutcast_text));
    }
}
