/*
 * Drives Audio540011's remote tracks through the row context menu against StubServer. It checks
 * the results through AudioCacheService state, files on disk, AudioService playback and the local
 * broadcasts recorded by setUp. The later tests call AudioCacheMap, AudioCacheSaver,
 * AudioCacheLoader and FileDownloader directly, by method or by startService intent. Each test
 * begins by clearing the named cache maps, starting the server and creating a fresh AppHost, then
 * registering the recording receiver. Waits go through AppHost.await, so a missed condition fails
 * after 30 s.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The audio cache's jobs on Audio540011's remote songs, served by the stand-in host, then the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and extras are all named with this package prefix, both when filtering broadcasts
     * and when building intents.
     */
    private static final String PREFIX = "id.pritafen.lagudiananicoffline.";
    private static final String HOST = "http://localhost:8765/";
    private static final String SONG1 = HOST + "song1.wav";
    private static final String SONG2 = HOST + "song2.wav";
    /**
     * Cleared before every test, including the names used only by the direct saver, loader and
     * updater tests, so no map registered by one test reaches the next.
     */
    private static final String[] CACHES = {"audio_cache.dat", "Audio540011_cache.dat", "other_cache.dat", "x.dat"};

    /**
     * Broadcasts come in through the receiver while seen() scans the list, and seen() takes the
     * list's lock because synchronizedList needs it for iteration.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    private StubServer server;
    private AppHost host;
    private ActivityController<Audio540011> controller;

    @Before
    public void setUp() throws Exception {
        for (String name : CACHES) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // May wait while another run holds the port. tearDown checks for null in case this throws.
        server = AppHost.startServer();
        // The receiver is registered after AppHost is built because the AppHost constructor
        // discards the LocalBroadcastManager instance, and with it any receiver registered
        // earlier.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction(PREFIX + action);
        }
        // IntentFilter matching needs every category of an intent to be in the filter, so this
        // lets DEFAULT-tagged broadcasts match. Broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private Intent seen(String action, String uri) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                // The uri argument is compared against either the FROM_URI or the FILENAME extra.
                // This lets one lookup find download broadcasts by URL and saver or loader
                // broadcasts by cache file name. A missing extra is null and simply does not
                // match.
                if ((PREFIX + action).equals(intent.getAction()) && (uri.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))
                        || uri.equals(intent.getStringExtra(PREFIX + "extra.FILENAME")))) {
                    // The first match in arrival order wins, which is why tests clear the list
                    // before waiting for a second broadcast of the same kind.
                    return intent;
                }
            }
        }
        return null;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.CacheStatus status(String uri) {
        return cache().getCacheItem(uri).status;
    }

    private File cacheFolder() {
        return new File(host.app.getFilesDir(), "audio_cache");
    }

    /** Starts Audio540011 as from its notification (no auto-play) and waits for its three tracks. */
    private Audio540011 startScreen() {
        controller = Robolectric.buildActivity(Audio540011.class, new Intent().putExtra("fromNotification", true)).setup();
        final Audio540011 screen = controller.get();
        // The adapter is set some time after setup, so it is null-checked before its count is
        // read.
        host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 3);
        // Gives the work posted after the three rows appear another 300 ms to run before the test
        // goes on.
        host.settle(300);
        return screen;
    }

    private View row(Audio540011 screen, int index) {
        // A manual measure and layout to 480 by 800 makes the RecyclerView bind view holders.
        // Without it, findViewHolderForAdapterPosition finds no holder for the row.
        screen.recyclerView.measure(0, 0);
        screen.recyclerView.layout(0, 0, 480, 800);
        return screen.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Picks the row's context-menu entry of the given group, as a long press would offer it. */
    private void pick(Audio540011 screen, int index, int group) {
        // The row fills the builder through its own context menu creation, which is the menu a
        // long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Only the first item of the group is chosen, and it goes straight to the
                // activity's handler.
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + group + " on row " + index);
    }

    private Audio540011 download(int index, String uri) {
        Audio540011 screen = startScreen();
        // Chooses group 12 on the row, then waits until the cache reports the URI as DOWNLOADED.
        pick(screen, index, 12);
        host.await(() -> status(uri) == CacheItem.CacheStatus.DOWNLOADED);
        return screen;
    }

    @Test
    public void downloadKeepsTheSongForOfflinePlay() throws Exception {
        Audio540011 screen = download(0, SONG1);
        File file = new File(cache().getCachePath(SONG1));
        assertEquals(cacheFolder(), file.getParentFile());
        // The stored file must match the server's source file byte for byte. The source path is
        // resolved from the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/song1.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(cache().isDownloaded(SONG1));
        assertNotNull(seen("FileDownloader.broadcast.PROGRESS", SONG1));

        // With the server stopped, the playback after the group 14 pick can only succeed from the
        // downloaded file, which the data-source check confirms.
        server.stop();
        pick(screen, 0, 14);
        AudioService audio = host.service(AudioService.class);
        host.await(() -> audio.getState() == AudioService.State.Playing);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void askingAgainForADownloadedTrackLeavesNoNotificationAndLaterDownloadsAreSaved() throws Exception {
        Audio540011 screen = download(0, SONG1);
        // Waiting for the first save keeps its SAVED broadcast from being confused with the one
        // the second download produces.
        host.await(() -> seen("AudioCacheSaver.broadcast.SAVED", "audio_cache.dat") != null);
        // download() returns true for a track already downloaded, and the only sign of the repeat
        // is the ALREADY_IN_CACHE broadcast.
        assertTrue(cache().download(SONG1));
        host.settle(200);
        assertNotNull(seen("AudioCache.broadcast.ALREADY_IN_CACHE", SONG1));
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));

        // Clearing makes the next wait need a new SAVED for audio_cache.dat, one written after
        // SONG2 finished.
        broadcasts.clear();
        pick(screen, 1, 12);
        host.await(() -> seen("AudioCacheSaver.broadcast.SAVED", "audio_cache.dat") != null);
        assertTrue(AudioCacheLoader.read(host.app, "audio_cache.dat").isDownloaded(SONG2));
    }

    @Test
    public void aDownloadingRowSaysDownloading() {
        Audio540011 screen = startScreen();
        // Points track 0 at the host's live path, the same one
        // cancelDuringADownloadStopsItAndKeepsNoFile cancels while it is still going.
        String live = TrackInfoTest.track(screen, 0).uri = HOST + "live";
        pick(screen, 0, 12);
        host.await(() -> status(live) == CacheItem.CacheStatus.DOWNLOADING);
        // Forces the row to rebind, so its status text reflects DOWNLOADING and not the state from
        // when it was first drawn.
        screen.recyclerView.getAdapter().notifyDataSetChanged();
        assertEquals("Downloading", ((TextView) row(screen, 0).findViewById(R.id.row_status)).getText().toString());
        pick(screen, 0, 13);
        host.await(() -> status(live) == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void downloadAndPlayPlaysTheFileOnceDownloaded() {
        Audio540011 screen = startScreen();
        pick(screen, 1, 11);
        AudioService audio = host.service(AudioService.class);
        host.await(() -> audio.getState() == AudioService.State.Playing);
        assertTrue(cache().isDownloaded(SONG2));
        // Index 1 and the cached data source show that the group 11 pick both downloaded SONG2 and
        // played the local copy at that track's position.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(cache().getCachePath(SONG2)), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylistToBeExpanded() {
        Audio540011 screen = startScreen();
        File saved = new File(host.app.getFilesDir(), "Audio540011_playlist.json");
        // Waits until the screen has written its expanded playlist, then deletes it and puts a
        // different playlist into AudioService. The pick then has to expand the screen's own list
        // again before it can play SONG2.
        host.await(saved::exists);
        assertTrue(saved.delete());
        AudioService audio = host.service(AudioService.class);
        audio.setPlaylist(new Playlist.PlaylistExpander("Other/list", "Other").build());
        pick(screen, 1, 11);
        host.await(() -> audio.getState() == AudioService.State.Playing);
        assertEquals(SONG2, audio.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(cache().getCachePath(SONG2)), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void cancelledDownloadKeepsNoFile() {
        Audio540011 screen = startScreen();
        // Cancels right after queueing, so the cancel may land before or during the transfer.
        // Either way no file may remain in the cache folder.
        pick(screen, 0, 12);
        pick(screen, 0, 13);
        host.await(() -> status(SONG1) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(cache().isDownloaded(SONG1));
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        Audio540011 screen = download(0, SONG1);
        File file = new File(cache().getCachePath(SONG1));
        pick(screen, 0, 19);
        host.await(() -> !cache().isDownloaded(SONG1));
        assertFalse(file.exists());
    }

    @Test
    public void downloadFromAHostThatIsDownEndsInError() {
        Audio540011 screen = startScreen();
        // Stopping the server before the pick makes the connection fail, which must end in ERROR
        // with nothing written.
        server.stop();
        pick(screen, 0, 12);
        host.await(() -> status(SONG1) == CacheItem.CacheStatus.ERROR);
        assertFalse(cache().isDownloaded(SONG1));
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void theCacheLastsAndTakesInTheScreensOwnCache() throws Exception {
        // Writes a map under the screen's own cache file name in which SONG2 is STOPPED. The check
        // afterwards shows that entry is taken into the service's map and written to
        // audio_cache.dat.
        AudioCacheMap own = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        own.setStatus(SONG2, CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.write(host.app, "Audio540011_cache.dat", own);
        download(0, SONG1);
        // The condition needs both that the screen's file is gone and that the shared file has
        // been saved.
        host.await(() -> !host.app.getFileStreamPath("Audio540011_cache.dat").exists()
                && seen("AudioCacheSaver.broadcast.SAVED", "audio_cache.dat") != null);
        assertEquals(CacheItem.CacheStatus.STOPPED, status(SONG2));

        AudioCacheMap saved = AudioCacheLoader.read(host.app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(SONG1));
        assertEquals(CacheItem.CacheStatus.STOPPED, saved.getStatus(SONG2));
    }

    @Test
    public void updaterRecordsADownloadForAnotherCache() throws Exception {
        startScreen();
        String path = new File(cacheFolder(), "song2.wav").getPath();
        // Starts FileDownloader directly and names other_cache.dat as the cache to record into.
        // The loaded file must hold the path, the downloaded flag and DOWNLOADED status for SONG2.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", SONG2)
                .putExtra(PREFIX + "extra.TO_PATH", path).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.await(() -> host.app.getFileStreamPath("other_cache.dat").exists());
        AudioCacheMap other = AudioCacheLoader.read(host.app, "other_cache.dat");
        assertTrue(other.isDownloaded(SONG2));
        assertEquals(path, other.getPath(SONG2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(SONG2));
    }

    @Test
    public void startReconcilesTheTracksWithTheCache() {
        download(0, SONG1);
        // Destroying the screen before starting a new one means each start has to rebuild the row
        // states from the cache.
        controller.pause().stop().destroy();
        TextView status = (TextView) row(startScreen(), 0).findViewById(R.id.row_status);
        assertEquals("Downloaded", status.getText().toString());

        controller.pause().stop().destroy();
        // Deletes the cached file behind the cache's back. The next start must notice, mark SONG1
        // not downloaded and hide the row's status view.
        assertTrue(new File(cache().getCachePath(SONG1)).delete());
        Audio540011 screen = startScreen();
        host.await(() -> !cache().isDownloaded(SONG1));
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.row_status).getVisibility());
    }

    // The rules the jobs rest on.

    @Test
    public void mapStatusChangesReachItsListener() {
        // Capacity 2 with no delete callback. getStatus on an absent key gives NONE and does not
        // add it, as the has checks show.
        AudioCacheMap map = new AudioCacheMap(2, null);
        final List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + "=" + status);
        assertFalse(map.has("a"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getStatus("a"));
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        // setProgress sets progress and status together, and the listener hears QUEUED and then
        // DOWNLOADING for the same key.
        map.setProgress("a", 5, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(map.has("a"));
        assertEquals(5, map.getItem("a").progress);
        assertEquals("[a=QUEUED, a=DOWNLOADING]", heard.toString());
    }

    @Test
    public void mapPastItsSizeDropsTheOldestAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 1, so adding a second key pushes the count to 2 and the least recent entry is
        // evicted.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + ":" + success));
        File file = File.createTempFile("old", ".wav");
        map.setPath("old", file.getPath());
        map.setDownloaded("old", true);
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.has("old"));
        // The evicted entry's file is deleted from disk, and the callback reports success as true.
        assertFalse(file.exists());
        assertEquals("[old:true]", deleted.toString());
    }

    @Test
    public void mergeKeepsBothMapsItems() {
        AudioCacheMap kept = new AudioCacheMap(10, null);
        kept.setStatus("a", CacheItem.CacheStatus.STOPPED);
        kept.setStatus("b", CacheItem.CacheStatus.STOPPED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setDownloaded("b", true);
        other.setStatus("c", CacheItem.CacheStatus.PAUSED);
        // b exists in both maps and ends up downloaded as in other. a, found only in kept, and c,
        // found only in other, both survive.
        kept.mergeFrom(other);
        assertEquals(CacheItem.CacheStatus.STOPPED, kept.getStatus("a"));
        assertTrue(kept.isDownloaded("b"));
        assertEquals(CacheItem.CacheStatus.PAUSED, kept.getStatus("c"));
    }

    @Test
    public void saverAndLoaderRoundTripTheMap() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(SONG1, "/x/1_song1.wav");
        map.setDownloaded(SONG1, true);
        map.setProgress(SONG1, 7, CacheItem.CacheStatus.PAUSED);
        map.statusListener = (key, status) -> { };
        // Registered under x.dat so AudioCacheSaver, given only the file name, can find the map to
        // write.
        AudioCacheService.registerCacheMap("x.dat", map);
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(PREFIX + "extra.FILENAME", "x.dat"));
        host.await(() -> seen("AudioCacheSaver.broadcast.SAVED", "x.dat") != null);
        // Clearing the registration makes the later findCacheMap return non-null only once
        // AudioCacheLoader has read the file back.
        AudioCacheService.registerCacheMap("x.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "x.dat"));
        host.await(() -> AudioCacheService.findCacheMap("x.dat") != null);
        AudioCacheMap read = AudioCacheService.findCacheMap("x.dat");
        CacheItem item = read.getItem(SONG1);
        // fileName is not set directly: "1_song1.wav" is the last path segment of the stored path.
        assertEquals("true /x/1_song1.wav 1_song1.wav 7 PAUSED", item.downloaded + " " + item.path + " "
                + item.fileName + " " + item.progress + " " + item.status);

        // A file that was never written produces FILE_NOT_FOUND, which seen() matches through the
        // FILENAME extra.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(PREFIX + "extra.FILENAME", "none.dat"));
        host.await(() -> seen("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "none.dat") != null);
    }

    private String fetch(String uri, String path) {
        // Every fetch records into audio_cache.dat and lists text/html as unacceptable. The URI is
        // returned so a test can start and name a download in one step.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", uri)
                .putExtra(PREFIX + "extra.TO_PATH", path).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat")
                .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
        return uri;
    }

    @Test
    public void htmlAndMissingAnswersAreErrorsThatKeepNoFile() {
        File folder = cacheFolder();
        fetch(HOST + "7.html", new File(folder, "a.wav").getPath());
        fetch(HOST + "none.wav", new File(folder, "b.wav").getPath());
        host.await(() -> seen("FileDownloader.broadcast.ERROR", HOST + "7.html") != null
                && seen("FileDownloader.broadcast.ERROR", HOST + "none.wav") != null);
        // The .html answer is refused for its MIME type, and the error message names that type.
        assertTrue(seen("FileDownloader.broadcast.ERROR", HOST + "7.html").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        // The folder may never have been created when both requests fail, so a missing folder
        // counts as empty.
        assertEquals(0, folder.exists() ? folder.list().length : 0);
    }

    @Test
    public void cancelDuringADownloadStopsItAndKeepsNoFile() {
        final String live = fetch(HOST + "live", new File(cacheFolder(), "live.wav").getPath());
        // Cancels only after the first PROGRESS, so the cancel hits a transfer in progress and not
        // one still queued.
        host.await(() -> seen("FileDownloader.broadcast.PROGRESS", live) != null);
        host.app.startService(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", live));
        host.await(() -> seen("FileDownloader.broadcast.CANCELLED", live) != null);
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void progressIsSentInBytesAsLong() throws Exception {
        File file = new File(cacheFolder(), "song1.wav");
        fetch(SONG1, file.getPath());
        host.await(() -> seen("FileDownloader.broadcast.DOWNLOADED", SONG1) != null);
        Intent progress = seen("FileDownloader.broadcast.PROGRESS", SONG1);
        // Bundle.get returns a boxed value and file.length() boxes to Long, so this equality holds
        // only if TOTAL_BYTES is a long equal to the saved file's size.
        assertEquals(file.length(), progress.getExtras().get(PREFIX + "extra.TOTAL_BYTES"));
        assertTrue(progress.getExtras().get(PREFIX + "extra.PROGRESS_BYTES") instanceof Long);
    }
}
