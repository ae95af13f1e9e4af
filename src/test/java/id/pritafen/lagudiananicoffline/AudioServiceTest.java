/*
 * Drives the playback service straight through onStartCommand with action intents, then checks its
 * state, track index, position and data source. Every state the service broadcasts through
 * LocalBroadcastManager is collected in order. setUp builds a three-track playlist from resource
 * arrays, hands it to the service and registers the receiver, so each test starts with that
 * playlist in place and an empty states list. send and complete then advance Robolectric's main
 * looper by 20 ms, so queued work has run before the asserts. The last test instead sends
 * PendingIntents, so the service must load a saved playlist before it plays.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playback service driven by its action intents, as the screens and the download-and-play
 * PendingIntent drive it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private AppHost host;
    private AudioService service;
    private Playlist playlist;
    /**
     * Receives the STATE extra of each state broadcast in arrival order; one test compares the
     * whole sequence, so an extra or missing broadcast fails it.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "Audio540010/playlist_0";
        playlist = expander.addTracks(host.app, R.array.Audio540010_track_files, R.array.Audio540010_track_titles,
                R.array.Audio540010_track_descriptions, R.array.Audio540010_track_types).build();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // An IntentFilter matches only intents whose categories it lists, so this lets broadcasts
        // carrying the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.STATE"));
            }
        }, filter);
    }

    /**
     * A negative index adds no EXTRA_TRACK_INDEX, as pause, stop and previous need none; flags 0
     * and start id 1 are the same on every call.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        service.onStartCommand(intent, 0, 1);
        // Twenty milliseconds of main-looper time lets preparation and the broadcasts posted by
        // the command run before the caller asserts.
        idle(20);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void complete() {
        // Fires the service player's completion listener as if the track had ended by itself, then
        // idles so the service's reaction is done.
        shadowOf(service.player).invokeCompletionListener();
        idle(20);
    }

    @Test
    public void atTheEndsTheRepeatModeDecides() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS};
        AudioService.State[] stateAfterLast = {AudioService.State.Stopped, AudioService.State.Playing,
                AudioService.State.Playing};
        int[] indexAfterLast = {2, 2, 0};
        int[] indexBeforeFirst = {0, 0, 2};
        // The service carries over between iterations; each one sets its mode and starts a track
        // explicitly, so the previous mode's end state doesn't leak into the asserts.
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            send(AudioService.ACTION_PLAY, 2);
            complete();
            assertEquals(modes[i].name(), stateAfterLast[i], service.getState());
            assertEquals(modes[i].name(), indexAfterLast[i], playlist.getCurrentIndex());
            send(AudioService.ACTION_PLAY, 0);
            send(AudioService.ACTION_PREVIOUS, -1);
            assertEquals(modes[i].name(), indexBeforeFirst[i], playlist.getCurrentIndex());
            // The service's current item must follow the playlist's index, not a copy of its own.
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
        }
    }

    @Test
    public void playResumesThePausedTrackButStartsAnotherAfresh() {
        send(AudioService.ACTION_PLAY, 0);
        // Idling 600 ms advances the shadow player, which is why the paused position is at least
        // 600.
        idle(600);
        send(AudioService.ACTION_PAUSE, -1);
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 600);
        send(AudioService.ACTION_PLAY, 0);
        assertTrue(service.getPosition() >= pausedAt);
        send(AudioService.ACTION_PLAY, 1);
        assertTrue(service.getPosition() < pausedAt);
        assertEquals(AudioService.State.Playing, playlist.playerState);
        send(AudioService.ACTION_STOP, -1);
        assertEquals(-1, service.getPosition());
        assertFalse(service.hasTrack());
        // Only the two fresh starts broadcast Preparing; the resume goes from Paused straight to
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Stopped"), states);
    }

    @Test
    public void eachKindOfTrackPlaysFromItsSource() {
        send(AudioService.ACTION_PLAY, 0);
        assertFalse(service.isStreaming());
        AudioItem remote = playlist.getItem(1);
        remote.trackType = TrackType.FILE;
        remote.uri = "http://localhost:8765/song1.wav";
        send(AudioService.ACTION_PLAY, 1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(remote.uri), shadowOf(service.player).getDataSource());
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setDownloaded(remote.uri, true);
        cache.setPath(remote.uri, "/cache/song1.wav");
        // The map is registered through a static call, so it outlives this test unless cleared
        // with null at the end.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // Stopping first makes the next PLAY of index 1 a fresh start; otherwise the same index
        // would resume the streamed source.
        send(AudioService.ACTION_STOP, -1);
        send(AudioService.ACTION_PLAY, 1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource("/cache/song1.wav"), shadowOf(service.player).getDataSource());
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack() throws Exception {
        // Writes the playlist to a file and clears the service's playlist, so the PLAY below can
        // only find its tracks by running the load PendingIntent.
        new Playlist.PlaylistLoader(playlist).write(host.app, "Audio540010_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent("id.pritafen.lagudiananicoffline.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 7,
                        Audio540010_PlaylistManager.createLoadIntent(host.app, "Audio540010_playlist.json"), 0));
        // Going through a PendingIntent routes the PLAY as the system would, rather than calling
        // onStartCommand.
        PendingIntent.getService(host.app, 8, play, 0).send();
        // Loading and then playing spread over several looper passes, so the test polls until a
        // Playing broadcast has arrived.
        host.await(() -> states.contains("Playing"));
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Lagu Tiga", service.getCurrentItem().title);
    }
}
