/*
 * Holds one playlist and one MediaPlayer at a time and runs playback as a small state machine.
 * playTrack sets Preparing, onPrepared moves to Playing and ACTION_PAUSE to Paused. Completion,
 * errors or ACTION_STOP end in Stopped, which also stops the service. Every change goes through
 * setState, which updates the playlist, broadcasts STATE_CHANGED and starts or ends the
 * foreground. A request for a playlist the service does not hold waits in pendingPlaylistId until
 * onPlaylistLoaded or onPlaylistExpanded delivers that playlist.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a bundled asset from the app's assets, a
 * downloaded track from its cache file, any other track or stream from its URL. The screens bind
 * to it, send it the action intents below and follow it through local broadcasts. While a track
 * plays it runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_START = "id.pritafen.lagudiananicoffline.audio.action.START";
    public static final String ACTION_PLAY = "id.pritafen.lagudiananicoffline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "id.pritafen.lagudiananicoffline.audio.action.PAUSE";
    public static final String ACTION_STOP = "id.pritafen.lagudiananicoffline.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "id.pritafen.lagudiananicoffline.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "id.pritafen.lagudiananicoffline.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "id.pritafen.lagudiananicoffline.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "id.pritafen.lagudiananicoffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "id.pritafen.lagudiananicoffline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "id.pritafen.lagudiananicoffline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "id.pritafen.lagudiananicoffline.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "id.pritafen.lagudiananicoffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagudiananicoffline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.pritafen.lagudiananicoffline.extra.PLAYLIST_LOAD_INTENT";

    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running service, which onPlaylistLoaded hands the loaded playlists to. */
    private static volatile AudioService instance;

    /** Where a newly started track begins, in ms, when resume playback is on. */
    public int startPosition;
    private boolean resumePlayback;

    /**
     * Non-null in Preparing, Playing and Paused, which getPosition, getDuration and seekTo rely
     * on. It is released and set to null before each new track and on stop.
     */
    MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * Decided for each track in playTrack: false for assets and downloaded files.
     */
    private boolean streaming;
    /**
     * The title, or the uri when the title is empty. The error message uses it too.
     */
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcaster;

    /** A play request that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track wanted in the waiting playlist, or -1 when none was given. It must be a valid
     * index in that playlist for the request to play.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Lets the static onPlaylistLoaded reach this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing works only from Playing; a pause during Preparing is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            if (state != State.Stopped) {
                stopPlayback();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A false result from previous() or next() plays nothing.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service if it is killed, so a screen must start playback
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced the static reference; it is cleared only if
        // it still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (the playlist's current track when absent). The paused track resumes where
     * it was, the track already playing goes on, any other track starts. A request that names
     * another playlist sends its load intent and waits for onPlaylistLoaded.
     */
    private void play(Intent intent) {
        // -1 marks that no index was given.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For another playlist, or when none is held yet, the request waits and playback stays as
        // it is until the playlist is delivered.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Starts the load. The playlist arrives later through onPlaylistLoaded or
                    // onPlaylistExpanded, which plays pendingTrackIndex.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the wait, so a later delivery plays nothing.
                    pendingPlaylistId = null;
                }
            }
            // Also returns when no load intent was given, which leaves the request waiting.
            return;
        }
        // For the same playlist, any earlier waiting request is dropped.
        pendingPlaylistId = null;
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1, when no track has been chosen yet, becomes 0,
            // the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Compared by uri through isSameAs; a null item from getItem counts as a different track.
        boolean sameTrack = (currentItem != null && currentItem.isSameAs(playlist.getItem(index)));
        // A paused track resumes from where it stopped, without being prepared again.
        if (sameTrack && state == State.Paused) {
            player.start();
            setState(State.Playing);
        } else if (!sameTrack || state == State.Stopped) {
            playTrack(index);
        }
    }

    /**
     * Starts the playlist's track at index from its source; the player calls onPrepared when it
     * is ready, or onError.
     */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Set before anything can fail, so the playlist points at this track even if it cannot be
        // played.
        playlist.setCurrentIndex(index);
        // The old player is freed before the new one is made, so only one MediaPlayer exists at a
        // time.
        releasePlayer();
        currentItem = item;
        nowPlayingText = (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/uri, or just uri for a playlist with no folder. For
                // example, folder music and uri a.mp3 give music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // The offset and length are needed because the asset is a slice of a larger file.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
                streaming = false;
            } else {
                AudioCacheMap cacheMap = AudioCacheService.findCacheMap(CACHE_NAME);
                // Streams from the URL unless the default cache exists and marks this uri
                // downloaded; in that case the cached path is played.
                streaming = (cacheMap == null || !cacheMap.isDownloaded(item.uri));
                player.setDataSource(streaming ? item.uri : cacheMap.getPath(item.uri));
            }
            // TRACK_CHANGED and the new text are sent before preparing, so the screens update
            // while the track loads.
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra("id.pritafen.lagudiananicoffline.extra.NOW_PLAYING_TEXT", nowPlayingText));
            setState(State.Preparing);
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any failure to open the source ends playback and reports the error, just as onError
            // does.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks only when resume is on and a position is stored. For example, a startPosition of
        // 30000 begins the track 30 seconds in.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // Both values are cleared, so they apply to one track only and later tracks start at 0.
        resumePlayback = false;
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * A finished track is followed by the next one under the playlist's repeat and shuffle modes;
     * playback stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then sends ERROR, so that the screen keeps the message on show. */
    private void fail() {
        // nowPlayingText still names the failed track, because stopPlayback leaves it unchanged.
        stopPlayback();
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_ERROR)
                .putExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE",
                        getString(R.string.audio_error_playing, nowPlayingText)));
    }

    private void stopPlayback() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the service once no screen is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // release frees the native player; setting the field to null afterwards marks that no
            // track is loaded.
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state on the service and its playlist, tells the screens, and holds the foreground
     * with the notification while playing.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so that anything reading the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra("id.pritafen.lagudiananicoffline.extra.STATE", newState.name())
                .putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0));
        if (newState == State.Playing) {
            // Called on every move to Playing, which also refreshes the notification with the new
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(newState == State.Stopped);
        }
    }

    /**
     * The ongoing notification with the track's title; a tap opens the playlist's screen, which
     * leaves the playback running because of "fromNotification".
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed, so this runs on every build.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            try {
                // The owner class is stored as a name; a name that does not resolve leaves the
                // notification without a tap action.
                Intent open = new Intent(this, Class.forName(playlist.ownerClassName));
                open.putExtra("fromNotification", true);
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With request code 0 and FLAG_UPDATE_CURRENT, each build updates the same
                // PendingIntent's extras instead of adding another one.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e) {
                // no screen to open
            }
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Called by the playlist managers on their worker thread with each playlist they load; the
     * service plays a waiting request for it on the main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /**
     * Handled in the same way as a loaded playlist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posted to the main thread, where the service's other state changes happen, because the
        // caller runs on a worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Plays only when a service is running, is waiting for this playlist's id and the
                // waited index is valid. Otherwise the delivery is ignored and any wait remains.
                if (service != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                        && playlist.isValidIndex(service.pendingTrackIndex)) {
                    service.pendingPlaylistId = null;
                    // The delivered playlist replaces the held one and takes on the current player
                    // state.
                    service.setPlaylist(playlist);
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Switches playlists without touching the player, so the current track keeps playing.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** When on, the next track that starts begins at startPosition. */
    public void setResumePlayback(boolean resume) {
        // Read only in onPrepared, which clears it, so it covers the next track alone.
        resumePlayback = resume;
    }

    /** The elapsed time in ms, or -1 when no track is playing or paused. */
    public int getPosition() {
        // player is non-null in these two states; any other state returns -1 without touching it.
        return (state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1);
    }

    /** The track's length in ms, or -1 when no track is playing or paused. */
    public int getDuration() {
        return (state == State.Playing || state == State.Paused ? player.getDuration() : -1);
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the track comes from its URL rather than from the app or the download cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // False after a stop, even though currentItem still holds the last track.
        return currentItem != null && state != State.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves the playing or paused track to ms and tells the screens the new position. */
    public void seekTo(int ms) {
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(ms);
            // No other method here sends POSITION_CHANGED; normal playback sends no position
            // updates.
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra("id.pritafen.lagudiananicoffline.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The defaults are used when no playlist is held, and setRepeatMode then does nothing.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }
}
