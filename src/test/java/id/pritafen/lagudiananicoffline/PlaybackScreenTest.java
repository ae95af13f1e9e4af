/*
 * Tests the playlist screen's music controls against a real AudioService instance obtained from
 * AppHost. Screen and service meet as they do in the app: clicks, row taps, menu items and context
 * items on the screen become service commands, and the screen shows the service's state. Helpers
 * settle the looper 100 ms after each action, so binding, preparation and UI refresh have run
 * before the asserts. setUp gives every track a length of one minute; a test that needs another
 * length replaces the provider before launching.
 */
package id.pritafen.lagudiananicoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The music controls of the playlist screens, with the screens and the playback service joined
 * as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AppHost();
        // a minute a track, so that no track ends while a test runs
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        // Taken after the media provider is set, so every player the service makes sees the
        // one-minute tracks.
        service = host.service(AudioService.class);
    }

    private Audio540010 launch(Intent intent) {
        // setup() runs create, start and resume; the settle after it lets the screen reach the
        // service and start any auto-play.
        Audio540010 screen = Robolectric.buildActivity(Audio540010.class, intent).setup().get();
        host.settle(100);
        return screen;
    }

    /** A start from the notification plays nothing by itself. */
    private Audio540010 launchIdle() {
        return launch(new Intent().putExtra("fromNotification", true));
    }

    private void click(Audio540010 screen, int id) {
        screen.findViewById(id).performClick();
        host.settle(100);
    }

    private void tapRow(Audio540010 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle(100);
    }

    private static String text(Audio540010 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Calls onContextItemSelected directly, without a long-press; the screen sees only the group
     * and the item id, which here is the track index.
     */
    private void contextItem(Audio540010 screen, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle(100);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void freshStartPlaysTrackZeroAndShowsItsTimes() {
        // 75 minutes and 3 seconds: the minutes go on past 59
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(4503000, 10));
        Audio540010 screen = launch(new Intent());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Lagu Satu", text(screen, R.id.track_title));
        // After 1100 ms the label shows whole seconds only, 0:01. The total is 4503000 ms, or 75 ×
        // 60000 + 3000, shown as 75:03 and not wrapped into hours.
        idle(1100);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals("75:03", text(screen, R.id.time_total));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackAtLaunchOnly() {
        ActivityController<Audio540010> controller =
                Robolectric.buildActivity(Audio540010.class, new Intent().putExtra("AutoPlayTrack", 2)).setup();
        host.settle(100);
        assertEquals("Lagu Tiga", service.getCurrentItem().title);
        assertEquals("Lagu Tiga", text(controller.get(), R.id.track_title));
        // a rotation after the user stopped playback starts nothing
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
        controller.recreate();
        host.settle(100);
        assertTrue(service.isStopped());
    }

    @Test
    public void openingTheScreenFromTheLauncherLeavesThePlayingTrackPlaying() {
        Audio540010 screen = launch(new Intent());
        click(screen, R.id.next);
        int position = service.getPosition();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(service.isPlaying());
        assertEquals("Lagu Dua", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void tappedRowPlaysPauseBlinksTheTimeAndPlayResumes() {
        Audio540010 screen = launchIdle();
        assertTrue(service.isStopped());
        tapRow(screen, 1);
        assertEquals("Lagu Dua", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        idle(500);
        assertNotEquals(before, time.getVisibility());
        int pausedAt = service.getPosition();
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Lagu Dua", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= pausedAt);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextGoesToTheServiceOnlyWhenItHoldsThisPlaylist() {
        Audio540010 screen = launch(new Intent());
        click(screen, R.id.next);
        assertEquals("Lagu Dua", service.getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Lagu Satu", service.getCurrentItem().title);

        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other")
                .addTracks(new String[]{"lagu3.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"})
                .build();
        service.setPlaylist(other);
        click(screen, R.id.next);
        Playlist mine = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(1, mine.getCurrentIndex());
        assertEquals("Lagu Satu", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio540010 screen = launch(new Intent());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Touching at three quarters of the bar's laid-out width seeks well into the one-minute
        // track, far past the first second.
        float x = bar.getWidth() * 0.75f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        idle(10);
        int position = service.getPosition();
        assertTrue(String.valueOf(position), position > 1000);
        // The time label must show the bar's new progress as TimeFormatter formats it.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndHandedOn() {
        Audio540010 screen = launch(new Intent());
        click(screen, R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("id.pritafen.lagudiananicoffline.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // The PopupMenu only supplies an empty Menu for the screen to inflate and prepare.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shuffleSavedOnPlaysAShuffledOrderFromTheFreshStart() {
        host.app.getSharedPreferences("id.pritafen.lagudiananicoffline.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        // Track 0 starts and the two others follow it in a random order: a few starts show 0, 2.
        int second = 1;
        for (int i = 0; i < 20 && second == 1; i++) {
            service.setPlaylist(null);
            ActivityController<Audio540010> controller = Robolectric.buildActivity(Audio540010.class, new Intent()).setup();
            host.settle(100);
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            click(controller.get(), R.id.next);
            second = service.getPlaylist().getCurrentIndex();
            service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
            // Stops playback and destroys the screen so the next pass begins from a new screen and
            // a stopped service.
            controller.pause().stop().destroy();
        }
        assertEquals(2, second);
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void optionsMenuStopsAndGoesToTheCurrentTrack() {
        Audio540010 screen = launchIdle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Group 14 with id 2 plays track 2; stopping afterwards still keeps index 2 as the current
        // track, which the later scroll relies on.
        contextItem(screen, 14, 2);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle(100);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 2);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        idle(10);
        assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
        // The second go-to-current finds a track, so it scrolls and shows no toast, leaving the
        // count at one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void contextMenuActsOnTheCurrentTrackOnly() {
        Audio540010 screen = launch(new Intent());
        contextItem(screen, 16, 1);
        assertTrue(service.isPlaying());
        contextItem(screen, 16, 0);
        assertTrue(service.isPaused());
        contextItem(screen, 18, 0);
        assertEquals(0, service.getPosition());
        contextItem(screen, 14, 0);
        assertTrue(service.isPlaying());
        contextItem(screen, 17, 0);
        assertTrue(service.isStopped());
        contextItem(screen, 15, 2);
        assertEquals("Lagu Tiga", service.getCurrentItem().title);
    }

    @Test
    public void notificationOpensThePlaylistScreenAndPlaybackGoesOn() {
        launch(new Intent());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lagu Satu", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio540010.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        int position = service.getPosition();
        launch(open);
        assertTrue(service.isPlaying());
        assertEquals("Lagu Satu", service.getCurrentItem().title);
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void aTrackThatFailsShowsTheErrorOnScreen() {
        Audio540010 screen = launchIdle();
        // An unresolvable uri makes preparation fail; the service ends up stopped, and the title
        // view shows audio_error_playing formatted with the track title.
        service.getPlaylist().getItem(1).uri = "missing.wav";
        tapRow(screen, 1);
        assertTrue(service.isStopped());
        assertEquals(host.app.getString(R.string.audio_error_playing, "Lagu Dua"), text(screen, R.id.track_title));
    }

    @Test
    public void onlineScreenStreamsItsFirstTrack() throws Exception {
        StubServer server = AppHost.startServer();
        try {
            Audio540011 screen = Robolectric.buildActivity(Audio540011.class, new Intent()).setup().get();
            host.await(service::isPlaying);
            assertTrue(service.isStreaming());
            assertEquals(service.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        } finally {
            // Stopping in finally shuts the server down even when an assert fails, so it can't
            // disturb later tests.
            server.stop();
        }
    }
}
