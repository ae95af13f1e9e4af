/*
 * Lists the tracks named in resource arrays, plays them through a bound AudioService and keeps
 * each track's download record in AudioCacheService in step with the files on disk. The playlist
 * is either built at once from the arrays or, when Playlist.isExpandable says so, loaded, expanded
 * and saved as JSON by Audio540010_PlaylistManager, whose local broadcasts swap in a new playlist
 * and pass it to the playback service. onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters, so most methods must cope with audioService,
 * audioCacheService or playlist being null. Shuffle and repeat choices persist in shared
 * preferences and reach both the local and the service playlists.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio540010 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
    private static boolean sEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, always passing the fixed "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled by serviceConnection from the binder's reference and dropped in onDestroy.
     * onServiceDisconnected clears only serviceBound, so this can still hold the old service after
     * a disconnect. Every caller checks it for null because it stays empty until the first
     * connection arrives.
     */
    private AudioService audioService;
    /**
     * Null until cacheServiceConnection connects. The download and delete actions check it and,
     * where it is null, send the same request to AudioCacheService as a started-service intent
     * instead; cancelling a download needs it and does nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist this screen shows. It is built in onCreate for a fixed track list and otherwise
     * set by PlaylistManagerReceiver. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so both sides then share one current index and one
     * order.
     */
    private Playlist playlist;
    /**
     * The three receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep one registration each, and onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created in onCreate; saveListIndex, restoreListIndex and the go-to-current menu item scroll
     * through it.
     */
    protected LinearLayoutManager layoutManager;
    private boolean cacheServiceBound;
    /**
     * seekBar and the text and button views below are looked up lazily with findViewById and
     * cached. onStop clears seekBar and trackTitleView, so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from ThemeUtils.getAccentColor, and it is
     * passed to ThemeUtils.getAppName when share text falls back to the app name.
     */
    int accentColor;
    /**
     * True while the track info dialog is open. It is saved with instance state, onPrepareDialog
     * fills the dialog only when it is set, and a restored true value makes onCreate pass maxAge 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched. Non-null means the progress dialog is up and a fetch
     * is running or about to start. It is saved as a parcelable, so a recreated screen restarts
     * the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    private ServiceSession cacheSession;
    /**
     * At most one sync runs at a time: startCacheSync cancels this task before starting a new one,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Request code 1, 2 or 3 and the playlist position of a sound request that waits on a
     * permission grant or on the write-settings screen. -1 in both means nothing is pending. Every
     * end of the flow, granted or refused, resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Tints for the controls and indicators. They keep the constructor's fixed value until
     * applyToolbarColors replaces them. updateShuffleIndicator and updateRepeatIndicator use
     * primaryColor for an active mode and secondaryColor for an inactive one.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Background of the music controls, set only when onToolbarSwatchReady receives a swatch other
     * than -1.
     */
    private int toolbarColor;

    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in progress is undone as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches for the track context menu, all true from the constructor; nothing in this
     * class changes them. onCreateTrackMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action, forcing it into the toolbar, or
     * removes it.
     */
    private boolean shareOptionEnabled;
    /**
     * True when the tracks go through the playlist manager. It makes onStop save the playlist and
     * onRestart reload or re-expand it, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Blink phase of the current time view: the blink runnable shows the view when this is true,
     * hides it when false, then flips it.
     */
    private boolean textToggleVisible;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
     * refreshAdapter or onServiceConnected first finds both a playlist and the service clears it,
     * after starting track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressWhenReady;
    private boolean retainingConfig;

    /**
     * Read from PodcastPreferences at each onStart; STREAM until then.
     */
    private PlayerType playerType;

    /**
     * Created in the constructor, so it posts to the main thread's looper. The info-task callbacks
     * and showTrackInfo go through it before touching views.
     */
    private final Handler handler;
    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into trackInfoView, and they are saved and restored with instance state so an open dialog
     * keeps its text across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The view inflated for the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The info task now running, or null. The progress dialog's cancel listener and onDestroy
     * cancel it, and the task callbacks clear it before showing their result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with instance state. isNewUrl compares against it.
     */
    volatile String lastFetchedUrl;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Several places
     * compare it with the no_track string to decide whether new text may overwrite it, and it is
     * saved with instance state.
     */
    private String statusText;

    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int lastRotation;

    /**
     * Playlist position from the launch intent's AutoPlayTrack extra, read only when there is no
     * saved state. -1 means none, and it is set back to -1 once it has been considered.
     */
    private int autoPlayTrack;

    /**
     * Sets the starting values. -1 means unset for accentColor, the pending permission pair,
     * lastRotation and autoPlayTrack, and every context-menu feature starts enabled.
     */
    public Audio540010() {
        accentColor = -1;

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;

        primaryColor = -536870913;
        secondaryColor = -536870913;

        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareOptionEnabled = true;
        textToggleVisible = false;
        handler = new Handler();

        lastRotation = -1;

        autoPlayTrack = -1;
    }

    /**
     * On connect it takes the service, redraws the controls, reconciles the two playlists and runs
     * any pending auto-play; on disconnect it only drops the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. The service comes from its serviceRef and may
            // come back null, which is why the steps below check it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Redrawn first, so the seek bar, times and title reflect the service before the
            // playlists are reconciled.
            refreshPlaybackUi();

            if (audioService != null) {
                // Connecting to a service that is already paused on this playlist restarts the
                // blinking time display, which would otherwise stay steady.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty list that is the same playlist, this screen adopts
            // the service's instance and hands it to the adapter, so both share one current index.
            // If the service has no list or an empty one, it gets ours. A service holding a
            // different non-empty playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        // Both the adopt branch and the hand-over branch reset startPosition to 0
                        // and switch resume off before any auto-play below.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit AutoPlayTrack index from the launching intent takes precedence over
                // the generic start of track 0. Both are cleared after use so a later rebind does
                // not replay them. As in refreshAdapter, auto-play never interrupts playback.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service paused on another playlist and autoPlayTrack 2, so idle is true
                // and track 2 plays. If it is paused on this playlist, idle is false and nothing
                // starts, but the index is still cleared.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after the swap because getShuffleMode and getRepeatMode
            // can fall back to the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, points it at the shared cache file, merges this screen's own cache
     * file into it and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set before this screen's file is merged into it.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio540010_cache.dat");
            // The sync starts here because startCacheSync needs audioCacheService. refreshAdapter
            // also starts it, so whichever of the cache connection or the playlist arrives second
            // triggers the run that proceeds.
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName name) {
            // cacheSession is dropped together with the flag. audioCacheService keeps its value.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Reconciles the tracks with the cache once both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // Cancelling the older task before starting a new one keeps two syncs from writing
            // cache statuses at once; cancel(true) may also interrupt the old task's thread.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so the field must
            // be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // Toggles the current time view on and off while playback is paused.
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        // Each run flips the visibility. textToggleVisible starts false, so the first tick hides
        // the time and the next one shows it again.
        public final void run() {
            if (currentTimeView != null) {
                if (textToggleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textToggleVisible = !textToggleVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from getPosition means no position; the time then reads 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself every second only while the service is playing,
                    // so pausing or stopping ends the loop; refreshPlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then artist, album and year in brackets joined by commas with
     * empty parts skipped, then the URI when hasShareUrl is true. Example: title "Song", artist
     * "A", no album, year "2000" gives "Song (A, 2000)". Without a title the URI alone is used,
     * and the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String text = "";

        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (track.hasShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm. They equal the
     * context-menu group ids and the cases in onRequestPermissionsResult. trackIndex is the
     * playlist position. The pair is stored first because a grant arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestWritePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permResult = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: act at once and clear the pair, since no permission callback will
        // follow.
        if (permResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Rationale case: explain first. The positive button reads pendingRequestCode at click
            // time, while the negative button or a dismissal clears the pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio540010.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Ask directly; the grant or refusal arrives in onRequestPermissionsResult with
                // this request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
     * The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.action.LOAD", null,
                this, Audio540010_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540010_playlist.json");
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the info dialog for a track. The task state is cleared at once; the rest is posted to
     * the handler, where it removes the progress dialog, composes the title and stream statistics
     * and shows TRACK_INFO_DIALOG. Artist, album and year are always blanked here, so their
     * sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult playlistResult) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    String metadata = "";

                    Audio540010.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // No result, or the empty result, gives only the item title and no statistics.
                    // This is the path for fetch errors and for a live stream that was already
                    // queried.
                    if (playlistResult == null || playlistResult == PlaylistResult.empty()) {
                        Audio540010.this.trackInfoTitle = item.title;
                        metadata = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        String title = playlistResult.getSongTitle();
                        // A reported song title is added after a blank line. Example: item "Radio
                        // One" and song "Tune" give "Radio One", an empty line, then "Tune".
                        if (title.length() > 0) {
                            Audio540010.this.trackInfoTitle = item.title +
                                    newline + newline +
                                    playlistResult.getSongTitle();
                        } else {
                            Audio540010.this.trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online. The lines that follow add
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line.
                        int online = playlistResult.streamStatus;

                        metadata = getString(online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline;
                        metadata += getString(R.string.metadata_current_listeners,
                                playlistResult.currentListeners, playlistResult.uniqueListeners) + newline;
                        metadata += getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + newline;
                        metadata += getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + newline;
                        metadata += getString(R.string.metadata_bitrate, playlistResult.bitrate);
                    }
                    Audio540010.this.trackInfoShoutcast = metadata;
                    Audio540010.this.trackInfoArtist = "";
                    Audio540010.this.trackInfoAlbum = "";
                    Audio540010.this.trackInfoYear = "";
                    Audio540010.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    Audio540010.this.trackInfoScrollY = 0;

                    Audio540010.this.showingTrackInfo = true;
                    Audio540010.this.showDialog(TRACK_INFO_DIALOG);

                    Audio540010.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies an order to the local playlist and then to the service's playlist, persists it under
     * PLAYLIST_MODE, and shows the toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = order;
            // The service list is shuffled only if its order differs from the local list just
            // shuffled. When onServiceConnected made both the same instance, hasSameOrder holds
            // and the list is not shuffled twice.
            if (order == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other mode restore
     * the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service and on the local playlist, redraws the indicator, persists the
     * mode under REPEAT_MODE and shows the toast when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS take the primary tint,
     * OFF and anything else the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument;
     * cancelListener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * A playing service shows the pause button only when it plays this playlist; otherwise the
     * play button shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI differs from lastFetchedUrl. A null URI is never new, and a null
     * lastFetchedUrl makes any non-null URI new.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFetchedUrl));
    }

    /**
     * Stores the pair, then offers the system write-settings screen for this package. Its return
     * arrives in onActivityResult with code 50, which continues with requestWritePermission.
     * Refusing in the dialog clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:id.pritafen.lagudiananicoffline"));

                                    startActivityForResult(intent, 50);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control colors and tints the controls. -1 means take the primary color from the
     * toolbar theme; if no toolbar theme resolves, primaryColor keeps its old value.
     * secondaryColor starts equal to primary and is derived from the theme when one exists.
     * onCreate passes -1, onToolbarSwatchReady the body-text swatch.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.createThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(
                    ThemeAttributes.createThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Play, pause, previous, next, the title and both times take the primary color. The
        // shuffle and repeat indicators take the secondary color until their update methods tint
        // them again.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the type, and the service
     * broadcasts its result back.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone radio.
                        if (!hasTelephony() &&
                                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts a track by index: marks it current in the local list, reads the item from the
     * adapter, gives the service this playlist and sends its play action with TRACK_INDEX. Nothing
     * happens without an adapter item or a service reference.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        // The index is looked up in the adapter, so it must be a position in the list as shown.
        // recyclerView must already exist, which onCreate ensures.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi take the service's
                // now-playing text on its next redraw.
                trackTitleView = null;

                // This branch runs only while audioService is still set but serviceBound was
                // cleared by onStop or a disconnect; binding with the same intent restores the
                // connection.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. A playlist from a fresh builder, carrying
     * the stored order, repeat mode and this class name as id, is registered with the manager
     * before EXPAND is sent. SAVE_AFTER_EXPANDING uses the same file name loadPlaylist reads. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540010_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio540010/playlist_0";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio540010_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540010_track_files);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540010_track_titles);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540010_track_descriptions);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540010_track_types);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540010_playlist.json");
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts a cache sync, creates the adapter on first use or hands it the current playlist,
     * restores the saved scroll, then handles auto-play. An explicit autoPlayTrack wins; otherwise
     * track 0 plays only while autoPlayPending is set. Either one starts only when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshAdapter() {
        startCacheSync();
        // Before onCreate sets recyclerView nothing list-related happens, though the sync above
        // still starts.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio540010));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll is restored after the adapter has the playlist, so the saved row exists.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here skips the reset below, which changes nothing because
                    // autoPlayPending is already false.
                    return;
                }
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The file name is not tied to this class, so shuffle and repeat
     * choices are shared with any screen that uses the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("id.pritafen.lagudiananicoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences come first. readRepeatModePref supplies OFF for a missing key, so the playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, service, SEQUENTIAL; the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode order = readShuffleModePref();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * valueOf throws if PLAYLIST_MODE holds anything but a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, not from the shared file of getPrefs;
     * 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in this activity's own preferences; commit writes synchronously.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example in an empty list. Position 0
            // is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service reference and the playlist exist and isSamePlaylist matches the
     * service's list. Most control and receiver paths use it to ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * False only when the device reports no phone radio; a null TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its action view is expanded; otherwise progressWhenReady is
     * set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared in both cases, so a later menu build does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. When it plays this playlist: enable the seek bar, set
     * its range to the duration, fill title and times, schedule progressUpdater while playing and
     * attach the seek listener. Otherwise: disable and reset everything, show no_track and stop
     * blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when no title view is cached,
                    // no title was set or no_track is shown, so a more specific message such as an
                    // error stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // -1 from getDuration or getPosition means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // programmatic setProgress calls arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // In the reset path the adapter is told to redraw; recyclerView must already exist
            // here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current playlist with the manager, then asks it to save under the file name
     * loadPlaylist reads. Registration comes first because the SAVE intent itself carries only the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.action.SAVE", null,
                this, Audio540010_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540010_playlist.json");
        Audio540010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible whatever phase it stopped in. It needs both the
     * helper and a cached time view; with no cached view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other position plays at once through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * onContextItemSelected reads back. Track info needs a non-null item, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The title comes from a string resource; it is also called after plays and refreshes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the flow moves on to the storage permission; otherwise the pair is
     * cleared. super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestWritePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go straight to the service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local cursor moves and the list is redrawn, so the next press of play starts
                // from the new position.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
                Playlist.ShuffleMode order = getShuffleMode();

                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item id is the playlist position set by onCreateTrackMenu. -1 goes to super.
        int pos = item.getItemId();
        if (pos != -1) {
            int group = item.getGroupId();
            AudioItem track = null;

            Intent intent = null;

            // Groups 1, 2, 3, 4 and 6 match the entries onCreateTrackMenu adds; the other groups
            // are acted on here in the same way. An unknown group goes to super.
            switch (group) {
                case 6:
                    // track info
                    if (playlist != null) {
                        // The dialog is shown only for a found track; onPrepareDialog then sees
                        // pendingTrackItem and starts the fetch.
                        track = playlist.getItem(pos);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Without write-settings access the flow first visits the system screen,
                        // and onActivityResult resumes with requestWritePermission; with access it
                        // goes straight to the storage permission. Groups 2 and 3 follow the same
                        // pattern.
                        if (canWriteSettings()) {
                            requestWritePermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }

                    handled = true;
                    break;

                case 4:
                    // share
                    if (shareEnabled) {
                        String trackDesc = "";

                        if (playlist != null) {
                            track = playlist.getItem(pos);
                            if (track != null) {
                                // The track description is used; if it comes out empty, the app
                                // name goes into the listening_to text instead.
                                trackDesc = describeTrack(track);
                                if (trackDesc.length() == 0) {
                                    trackDesc = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                // Downloads a downloadable track that is not a live stream. A bound cache service
                // downloads directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
                // service to do it.
                case 12:
                    // download
                    if (playlist != null) {
                        track = playlist.getItem(pos);
                        if (track != null && track.isDownloadable()) {
                            if (!track.trackType.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("id.pritafen.lagudiananicoffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", track.uri);
                                    intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(track.uri);
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancelling needs a playlist and the bound cache service; without either nothing
                // is sent.
                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(pos);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }

                    handled = true;
                    break;

                case 11:
                    // download, then play from cache
                    if (playlist != null) {
                        track = playlist.getItem(pos);
                        if (track != null && track.isDownloadable()) {
                            if (!track.trackType.isLiveStream()) {
                                // Download then play: builds a PLAY intent with this track,
                                // playlist id and manager prefix, plus a pending LOAD intent so
                                // the playlist can be reloaded first, and passes it as the
                                // after-download action. Each PendingIntent gets its own UniqueIds
                                // request code, so the two do not replace each other or earlier
                                // ones.
                                int requestId = UniqueIds.next();
                                Playlist curList = playlist;
                                String msgTitle = track.title;

                                Intent playFromCache = new Intent("id.pritafen.lagudiananicoffline.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX", pos);
                                playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
                                if (curList != null) {
                                    playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_ID",
                                            curList.id);
                                }
                                playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio540010_PlaylistManager.getActionPrefix());
                                if (msgTitle != null && !msgTitle.isEmpty()) {
                                    playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.TITLE", msgTitle);
                                }
                                Intent loadPlaylistIntent = Audio540010_PlaylistManager.createLoadIntent(this,
                                        "Audio540010_playlist.json");
                                PendingIntent loadPlaylist = PendingIntent.getService(
                                        this,
                                        UniqueIds.next(),
                                        loadPlaylistIntent,
                                        0);
                                playFromCache.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_LOAD_INTENT",
                                        loadPlaylist);

                                PendingIntent afterDownloadAction = PendingIntent.getService(
                                        this,
                                        requestId,
                                        playFromCache,
                                        0);
                                // A bound cache service takes the request directly; otherwise the
                                // DOWNLOAD intent with AUTOPLAY true carries the after-download
                                // action.
                                if (afterDownloadAction != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.requestDownload(track.uri, false, true, afterDownloadAction);
                                    } else {
                                        intent = new Intent("id.pritafen.lagudiananicoffline.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", track.uri);
                                        intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", true);
                                        intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT",
                                                afterDownloadAction);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 19:
                    // delete download
                    if (playlist != null) {
                        track = playlist.getItem(pos);
                        if (track != null) {
                            // Deletion goes to the bound service, or by a DELETE intent when the
                            // service is not bound.
                            if (audioCacheService == null) {
                                intent = new Intent("id.pritafen.lagudiananicoffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", track.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(track.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Groups 14 and 15 both just play the track.
                case 14:
                case 15:
                    // continue / play
                    playTrack(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service plays this playlist and the chosen row
                        // is its current index; for any other row nothing happens. Stop, group 17,
                        // follows the same rule.
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean postPause = false;

                        if (playlistIsPlaying) {
                            postPause = playlist.isCurrentIndex(pos);
                        }
                        if (postPause) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean postStop = false;

                        if (playlistIsPlaying) {
                            postStop = playlist.isCurrentIndex(pos);
                        }
                        if (postStop) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;

                case 18:
                    // reset playback position
                    if (audioService != null && playlist != null) {
                        // Reset: for the current track of the playing playlist, seek to 0 and
                        // clear its stored progress; for any other track only clear stored
                        // progress, which needs the bound cache service. Example: another row with
                        // the cache unbound changes nothing and skips the redraw.
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean postReset = false;

                        if (playlistIsPlaying) {
                            postReset = playlist.isCurrentIndex(pos);
                        }
                        if (postReset) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            }

                            postReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);

                            postReset = true;
                        }
                        if (postReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls, the list and the playlist. Saved state restores the dialog and refresh
     * flags, the launch intent sets auto-play, and then the playlist is loaded, built directly, or
     * awaited from a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540010_activity_title);

        // The music controls come from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The screen itself is the click listener for play, pause, previous, next and both
        // indicators.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must be in the layout; later methods use it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (accentColor == -1) {
            accentColor = ThemeUtils.getAccentColor(this);
        }

        // gettingTrackInfo is true when the dialog was open or a fetch was pending at save time;
        // either keeps the maxAge below at 0.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // lastFetchedUrl comes back under the same key onSaveInstanceState writes it with.
            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A recreated screen leaves playback as it is, so the extra counts only at launch.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only for a first launch that did not come from a
        // notification; the AutoPlayTrack extra is read separately above.
        autoPlayPending = (savedInstanceState == null &&
                !fromNotification);

        // With the manager idle, an expandable playlist is loaded and a fixed list is built from
        // the arrays with the stored modes and shown at once.
        if (!Audio540010_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540010_track_types,
                    R.array.Audio540010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a fresh launch has neither flag, so refresh is true and maxAge is
                // DateUtils.DAY_IN_MILLIS; restoring an open info dialog gives 0.
                boolean refresh = ((!showingTrackInfo) && (!gettingTrackInfo));
                long maxAge = refresh ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable: the playlist is complete here, so auto-play can run as soon as
                // the service connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio540010/playlist_0";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio540010_track_files,
                        R.array.Audio540010_track_titles, R.array.Audio540010_track_descriptions,
                        R.array.Audio540010_track_types);
                tracksBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();


                refreshAdapter();
            }
        } else {
            // Manager busy: the playlist stays null until its broadcast arrives. The refresh flags
            // are set only on a fresh start, since saved state restored them otherwise, and the
            // animation starts if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540010_track_types,
                        R.array.Audio540010_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio540010_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Only the rotation at creation time is stored.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the primary color from the toolbar theme;
        // onToolbarSwatchReady colors the controls again later.
        applyToolbarColors(-1);
    }

    /**
     * Ids for the legacy showDialog mechanism: the info dialog and its progress dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Each dialog is created once per id, and onPrepareDialog runs before every showing.
     * Cancelling the progress dialog cancels the running task and removes the dialog, so its next
     * showing builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .setTitle(R.string.audio_track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so saved state and
                            // onPrepareDialog treat the dialog as closed.
                            public final void onClick(DialogInterface dialog, int button) {
                                Audio540010.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Audio540010.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with the share icon.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; otherwise refreshMenuItem
        // is nulled, so animation requests only set progressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout onCreate used.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference, so callbacks arriving later see
     * null.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles share, stop, the modes, go-to-current and refresh; any item not marked handled also
     * goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String trackDesc = "";

                // The service's now-playing text is preferred whenever it has a track, even one
                // from another playlist, with the URI added for remote items. Otherwise the local
                // current item is used. As a last resort, the app name for accentColor.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareUrl()) {
                            if (trackDesc.length() > 0) {
                                trackDesc += " ";
                            }
                            trackDesc += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            trackDesc = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);

                handled = true;
                break;

            // Stop is sent whatever playlist the service is playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            // The repeat items need a playlist; without one they are left to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handled = true;
                }
                break;

            // Scrolls to the current track, or tells the user there is none.
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            // Saves the scroll first, then re-expands from the resource arrays; the animation
            // stops on PLAYLIST_EXPANDED or an expansion error.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause, so restoreListIndex can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListIndex();

        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the stored fields before it shows, or starts the fetch when the
     * progress dialog shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View heading;
        View line;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section, artist, album, year, stream statistics and description, shows its
                // heading, line and text only when its value is non-empty. Example: showTrackInfo
                // blanks artist, album and year, so only the title, statistics and description can
                // appear.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView title = trackInfoView.findViewById(R.id.title_text);
                        if (title != null) {
                            String text = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                // A missing title shows the track_has_no_title string.
                                text = getString(R.string.track_has_no_title);
                            }

                            title.setText(text);
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // restored offset can take effect.
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Progress dialog: start the fetch that fits the pending track.
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    // Live streams are queried with ShoutcastInfoTask only when the URI differs from
                    // lastFetchedUrl. Otherwise the dialog opens with PlaylistResult.empty(),
                    // which shows just the title.
                    if (track.trackType.isLiveStream()) {
                        if (isNewUrl(track.uri)) {
                            pendingTrackItem = track;

                            // The callback posts to the handler, clears the task and pending item,
                            // and shows the result; an error marks the URL as fetched and shows
                            // the title alone.
                            ShoutcastInfoTask infoTask = new ShoutcastInfoTask(new UrlTrackInfoTask.Callback() {
                                public final void onTrackInfoResult(final PlaylistResult result) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                trackInfoTask = null;
                                                pendingTrackItem = null;

                                                showTrackInfo(track, result);
                                            }
                                        });
                                    }
                                }

                                public final void onTrackInfoError(String error) {
                                    // A stream whose status page can't be read isn't asked again.
                                    lastFetchedUrl = track.uri;
                                    onTrackInfoResult(null);
                                }

                                public final void cancel() {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                }
                            });
                            trackInfoTask = infoTask;
                            String[] sourceUris = new String[]{
                                    track.uri};
                            infoTask.execute(sourceUris);
                        } else {
                            showTrackInfo(track, PlaylistResult.empty());
                        }
                    } else {
                        // Tracks that are not live streams are always fetched: assets through a
                        // file descriptor from the app's assets, anything else through its URI.
                        pendingTrackItem = track;

                        UrlTrackInfoTask.Callback trackInfoCallback = new UrlTrackInfoTask.Callback() {
                            public final void onTrackInfoResult(final PlaylistResult result) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            trackInfoTask = null;
                                            pendingTrackItem = null;

                                            showTrackInfo(track, result);
                                        }
                                    });
                                }
                            }

                            // Errors show the dialog with the title only.
                            public final void onTrackInfoError(String error) {
                                onTrackInfoResult(null);
                            }

                            public final void cancel() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                            }
                        };

                        boolean asset = track.isAsset();

                        if (asset) {
                            AssetInfoTask infoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = infoTask;

                            // Asset paths are relative to the playlist folder. Folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder, or no
                            // playlist yet while a restored dialog waits for it, uses the uri as it is.
                            String filePath = track.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            boolean isEmptyFolder = (folder == null || "".equals(folder));
                            if (!isEmptyFolder) {
                                filePath = folder + "/" + filePath;
                            }

                            try {
                                // If openFd fails, the dialog opens with only the title rather
                                // than leaving the progress dialog up.
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                showTrackInfo(track, null);
                            }
                        } else {
                            UrlTrackInfoTask infoTask = new UrlTrackInfoTask(trackInfoCallback);
                            trackInfoTask = infoTask;
                            infoTask.execute(track.uri);
                        }
                    }
                } else {
                    // No pending item, for example when the managed progress dialog is restored
                    // with no fetch pending: go straight to the info dialog, posted so it runs
                    // after this preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                MenuItem option = null;
                Playlist.ShuffleMode order = getShuffleMode();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    option = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    option = sub.findItem(R.id.shuffle_mode_on);
                }

                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                MenuItem option = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                option = sub.findItem(resId);
                if (option != null) {
                    option.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackIndex when the first result is a grant.
     * The pair is cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for an expandable playlist: an EXPANDED status expands again, a SAVED status reloads
     * with a one-day maxAge, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio540010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is retained across a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the last fetched URL, the dialog contents, the refresh flags and
     * the title. The scroll offset is saved only while the dialog is shown and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastFetchedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView.findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless already bound or binding, starts and binds the cache
     * service, registers the three receivers and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START action and PLAYER_TYPE 0 go with the bind; the connection callback does
            // the rest.
            Intent audioIntent = new Intent("id.pritafen.lagudiananicoffline.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download outlives this screen.
        Intent cacheIntent = new Intent("id.pritafen.lagudiananicoffline.AudioCache.action.START", null, this,
                AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // Playback broadcasts: state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudiananicoffline.broadcast.STATE_CHANGED");
            filter.addAction("id.pritafen.lagudiananicoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.pritafen.lagudiananicoffline.broadcast.POSITION_CHANGED");
            filter.addAction("id.pritafen.lagudiananicoffline.broadcast.TRACK_CHANGED");
            filter.addAction("id.pritafen.lagudiananicoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService: sound set or error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.pritafen.lagudiananicoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager replies: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws at once; with no service yet this shows the reset state until the connection
        // arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the sync,
     * unbinds both services, unregisters the receivers, forgets cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio540010_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound without a check because onStart always binds it.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch, so the controls background stays as it is; the body-text swatch then
     * drives applyToolbarColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int bodyTextSwatchColor) {
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service plays this playlist; all others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("id.pritafen.lagudiananicoffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.STATE");
                    intent.getIntExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be an AudioService.State constant name. valueOf throws
                    // on anything else, including null.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                    // Preparing: show the new title, show pause, stop blinking and zero the
                    // progress and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped: zero the progress and time, show play, stop blinking, and blank the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full redraw, which also restarts progressUpdater; Paused
                    // shows play and starts blinking.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("id.pritafen.lagudiananicoffline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("id.pritafen.lagudiananicoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("id.pritafen.lagudiananicoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, new text blanks
                    // the title if it shows anything but no_track, matching the Stopped case.
                    if (npText == null || npText.length() == 0) {
                        npText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        npText = "";
                    }

                    setTrackTitle(npText);
                } else if ("id.pritafen.lagudiananicoffline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager replies: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist. A service with no playlist
                // counts as playing it and so receives the new list; example: a null service list
                // gives true.
                boolean currentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the stored preferences override whatever
                // the loaded file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio540010_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the stored modes, is saved back through
                    // the manager.
                    savePlaylist();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without the save or the blink restart; the animation stops
                // in every case.
                boolean currentlyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio540010_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the service, keeping its current track where possible.
        private void syncPlaylist(Playlist list) {
            if (audioService != null && list != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null) {
                    Playlist.validate();
                    // Equal lists need only the player state copied. A different playlist returns
                    // without handing anything over. The same playlist with changed content keeps
                    // the service's track: the old index is used if it still points at the playing
                    // item, else that item is looked up in the new list, first as an item and then
                    // by URI.
                    if (!svcList.isEqual(playlist)) {
                        if (!svcList.isSamePlaylist(list)) {
                            return;
                        }
                        int index = svcList.getCurrentIndex();
                        // Example: service index 3, but the playing item sits at 5 in the new
                        // list; indexOf finds 5 and it becomes current. If neither lookup finds
                        // it, index is -1 and the current index is left alone.
                        if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = list.indexOf(currentItem);
                                if (index == -1) {
                                    index = list.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        if (list.isValidIndex(index)) {
                            list.setCurrentIndex(index);
                        }
                    }

                    // The list takes the service's state before it is handed over.
                    list.playerState = audioService.getState();
                }

                audioService.setPlaylist(list);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * Reconciles cache records with files and playback in the background. With a playback service,
     * each track's downloaded flag is checked against its file, queued downloads may start and
     * stale play statuses are corrected; without one only the files are checked. onPostExecute
     * redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540010 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Files are checked only when allowDownload is true; otherwise gotFile stays
                // false. enableDownload follows isWifiOnly and gates starting queued downloads.
                boolean enableDownloadAndCache = NetworkPolicy.allowDownload();
                boolean enableDownload = NetworkPolicy.isWifiOnly();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item;
                    // with playlistIsPlaying false every PLAYING or STREAMING record becomes
                    // STOPPED and no record is set from the service.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // Cancellation is checked before each track, so onStop ends the loop
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String fromUri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                                // Flagged downloaded, but the file was not confirmed: the record
                                // is marked not downloaded.
                                if (item.downloaded) {
                                    boolean checkFile = enableDownloadAndCache;
                                    boolean gotFile = false;
                                    if (checkFile) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getCachePath(fromUri);
                                                File file = new File(path);
                                                gotFile = file.exists();
                                            }
                                        }
                                    }

                                    if (!gotFile) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Not flagged downloaded but with status DOWNLOADED: the flag
                                    // is set if the file exists, otherwise the status resets to
                                    // NONE.
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean checkFile = enableDownloadAndCache;
                                        boolean gotFile = false;
                                        if (checkFile) {
                                            if (activity.audioCacheService != null) {
                                                String filename = item.fileName;
                                                if (filename != null && filename.length() > 0) {
                                                    String path = activity.audioCacheService.getCachePath(fromUri);
                                                    File file = new File(path);
                                                    gotFile = file.exists();
                                                }
                                            }
                                        }

                                        if (gotFile) {
                                            activity.audioCacheService.setItemDownloaded(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheStatus status = item.status;
                                // A QUEUED downloadable track that is not a live stream starts
                                // downloading when enableDownload is true; a PLAYING or STREAMING
                                // record that is not this playlist's current track becomes
                                // STOPPED.
                                if (enableDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(track.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its record as it is.
                            if (playlistIsPlaying) {
                                if (isCurrent) {
                                    CacheItem.CacheStatus status;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            status = CacheItem.CacheStatus.STREAMING;
                                        } else {
                                            status = CacheItem.CacheStatus.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        status = CacheItem.CacheStatus.PAUSED;
                                    } else {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemStatus(fromUri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No playback service: only the file checks run, and changed is set for each
                    // cached track that reaches the end of the loop body, not only for those
                    // updated.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String fromUri = track.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                                if (item.downloaded) {
                                    boolean checkFile = enableDownloadAndCache;
                                    boolean gotFile = false;
                                    if (checkFile) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getCachePath(fromUri);
                                                File file = new File(path);
                                                gotFile = file.exists();
                                            }
                                        }
                                    }

                                    if (gotFile) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemDownloaded(fromUri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean checkFile = enableDownloadAndCache;
                                    boolean gotFile = false;
                                    if (checkFile) {
                                        if (activity.audioCacheService != null) {
                                            String filename = item.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path = activity.audioCacheService.getCachePath(fromUri);
                                                File file = new File(path);
                                                gotFile = file.exists();
                                            }
                                        }
                                    }

                                    if (gotFile) {
                                        activity.audioCacheService.setItemDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.lagudiananicoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
