/*
 * Runs a music-player screen: it shows a playlist in a list, drives playback through a bound audio
 * service, and offers per-track actions such as setting a ringtone, notification or alarm sound,
 * sharing, showing track info and managing cached downloads. onCreate builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. The manager's reply
 * comes back as a local broadcast that installs the playlist, syncs it with the audio service and
 * refreshes the list. onStart binds both services and registers the receivers, and onStop undoes
 * that. Playback state reaches the controls through state broadcasts and a once-a-second position
 * poll.
 */
package id.pritafen.lagudiananicoffline;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

/**
 * Implements the list's click and context-menu callbacks and the buttons' click handler itself, so
 * the adapter and every control report back here. Most state lives in fields that the lifecycle
 * methods, the two service connections and the broadcast receivers update in turn.
 */
public class Audio540011 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {

    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from the theme once, and both
     * share actions pass it when they look up the app name.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Hold a set-as-sound request while a permission prompt is open. The type is 1 for ringtone, 2
     * for notification sound and 3 for alarm sound, and -1 in both fields means nothing is
     * pending. The type doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound to set, and it reads the track from pendingTrackIndex.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The playlist this screen shows; null until one of the load paths fills it. It can be
     * replaced by the playlist manager's result, or by the audio service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is absent, so it can
     * be saved with the instance state and restored. Several checks compare it with the no-track
     * text to decide whether a real title is on screen.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioConnection once the bind completes, which happens after onStart returns, so most
     * actions check it for null. It is not cleared on disconnect, only in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null the download and delete actions start the cache
     * service with an intent instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The cache reconciliation task in flight; it is cancelled when a newer one starts and in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyToolbarColors resolves the toolbar's primary and secondary
     * colours. The shuffle and repeat icons use primary for an active mode and secondary for an
     * inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true only when the connection reports in, bindRequested as soon as
     * bindService is called. onStart binds only when both are false, playTrack only when
     * serviceBound is false, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceSession cacheSession;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Views cached by their setters and looked up lazily; onStop nulls titleView and seekBar, so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog. It is set when that dialog is created, and
     * refreshTrackInfoViews and onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Feature switches, all on here. The first four decide which entries onCreateTrackMenu adds
     * and whether onContextItemSelected acts on them; the last decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Registered in onStart, then unregistered and nulled in onStop; the null checks stop a second
     * onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshAdapter or the service connection first has both a playlist and the service plays it,
     * if the service is idle, and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the track list has to be expanded by the playlist manager rather than built
     * directly. It decides whether the refresh action exists, whether onStop saves and whether
     * onRestart reloads, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once the playlist and the service are both there, and it is cleared after one attempt.
     */
    private boolean startPlaybackPending;

    /**
     * Builds the share text for a track: the title, then any of artist, album and year in
     * parentheses, then the track URI when it has a share URL, all wrapped in the listening_to
     * string. For example, title Song, no artist, album Best and year 1999 give "Song (Best,
     * 1999)". A track with no title uses its URI alone, and a null item leaves the inner text
     * empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                // we have a track title - start with that
                trackText = s;
                boolean haveArtist = (item.artist != null && item.artist.length() > 0);
                boolean haveAlbum = (item.album != null && item.album.length() > 0);
                boolean haveYear = (item.year != null && item.year.length() > 0);
                boolean haveSomethingElse = (haveArtist || haveAlbum || haveYear);
                // A comma is written only between two parts that are present, so none leads or
                // trails; with only a year the parentheses hold just "(1999)".
                if (haveSomethingElse) {
                    // we have "track (artist, album, year)"
                    trackText += " (";
                    if (haveArtist) {
                        trackText += item.artist; // add artist
                        if (haveAlbum) {
                            trackText += ", " + item.album; // add album
                            if (haveYear) {
                                trackText += ", " + item.year; // add year
                            }
                        } else {
                            if (haveYear) {
                                trackText += ", " + item.year; // add year
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            trackText += item.album; // add album
                            if (haveYear) {
                                trackText += ", " + item.year; // add year
                            }
                        } else {
                            if (haveYear) {
                                trackText += item.year; // add year
                            }
                        }
                    }
                    trackText += ")";
                }
                // Reached only when there is a title; the untitled case already shows the URI.
                if (item.hasShareUrl()) {
                    // append the track's url
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    // no title - use the uri
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Track whose info is being fetched. The track-info context action sets it before showing the
     * progress dialog, onPrepareDialog starts the fetch from it, and a finished, failed or
     * cancelled fetch clears it. It is saved with the instance state, and a restored value makes
     * onCreate reload the playlist with no age allowance.
     */
    AudioItem pendingItem;

    /**
     * Records the request, then sets the sound at once if write-storage permission is already
     * granted. Otherwise it asks for the permission with the type as request code, first through a
     * confirmation dialog when the platform says a rationale should be shown, and
     * onRequestPermissionsResult finishes or drops the request. The pending fields stay set only
     * while such a prompt is open.
     */
    private void checkStoragePermissionThenSet(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // A rationale is wanted after an earlier denial. OK goes on to the system prompt,
            // while cancel, back or any other button forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType equals type here, so the request
                                        // code is 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio540011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm sound. Any
        // other value sets nothing but still clears the pending request below.
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing maxAge
     * as the age allowance in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent svc = new Intent(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.LOAD",
                null,
                this,
                Audio540011_PlaylistManager.class);
        svc.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540011_playlist.json");
        svc.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * Text for the sections of the track info dialog; a null or empty value hides its section.
     * They are saved and restored with the instance state, so an open dialog keeps its content
     * across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the dialog content. onSaveInstanceState reads it from the view, and it is
     * applied again when the description section is shown.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog is meant to be up. The dialog's OK and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, if any; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose info fetch failed; a later request for the same stream
     * shows the dialog with an empty result instead of fetching again. Volatile, so a write from a
     * fetch callback is seen by other threads.
     */
    volatile String lastFetchedUrl;

    /**
     * Null counts as not new, so a stream without a URI is never fetched.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastFetchedUrl));
    }

    /**
     * Shows a fetch result in the info dialog. The work is posted to the main-thread handler, so a
     * fetch callback may call this. The posted block closes the progress dialog, fills the fields
     * and shows the info dialog, whose preparation then pushes the fields into the views; the
     * fields change only when that block runs.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult meta) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcast = "";
                    // With a stream result, the title gains the current song as its own paragraph,
                    // and the stream section lists status, listeners, peak, maximum and bitrate on
                    // separate lines. Any other result shows only the title and the description.
                    if (meta != null && meta != PlaylistResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackTitle = item.title;
                        if (meta.getSongTitle().length() > 0) {
                            trackTitle += newline + newline + meta.getSongTitle();
                        }
                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        String status = getString(meta.streamStatus == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        shoutcast = status
                                + newline + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, meta.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, meta.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, meta.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // The artist, album and year sections are hidden for a fetched result, because
                    // these fields are cleared here.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info fields before a new track's info is filled in.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Pushes the track info fields into the info dialog's views, when the dialog exists. Each
     * section is shown only when its text is non-empty, and its heading and divider line are
     * hidden together with it.
     */
    void refreshTrackInfoViews() {
        // The view exists only after the info dialog has been created once, so before that this
        // method does nothing.
        if (trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // A null or empty title shows the no-title text instead of a blank line.
                String titleText = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                title.setText(titleText);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = trackInfoView.findViewById(R.id.artist_text);
            // The heading, the divider and the text of a section are shown or hidden together, and
            // the text is set only when the section is shown.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackDescription);
                    description.setVisibility(View.VISIBLE);
                    // The saved offset is applied in a posted runnable, so the scroll happens
                    // after this update has finished. It is applied only when a description is
                    // shown.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes down the busy indicator of a track info fetch.
     */
    void stopLoadingIndicator() {
        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing with
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Connection to the audio service. onServiceConnected is where a bound service and this
     * screen's playlist meet, and where a pending auto-play is tried.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; it is read once and stored in
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls for the service's state before the playlists are reconciled
            // below.
            refreshPlaybackUi();
            // A paused session of this playlist makes the elapsed time blink, just as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                // we are bound to the service and updating UI so adjust now playing behavior
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinkController != null) {
                        // blink the elapsed time field
                        blinkController.start();
                    }
                }
            }
            // if we have a playlist from the activity then use it
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that is the same playlist, the
                // screen takes the service's instance, so both share the current track and player
                // state. A different non-empty service playlist is left alone, so another screen's
                // session keeps playing.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // adopt the service's playlist over the new one
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // add items to service playlist
                    audioService.setPlaylist(playlist);
                    // An empty or absent service playlist is replaced by this one, with
                    // startPosition set to 0 and resume turned off.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit auto-play index from the launching intent takes precedence over the
                // generic "start at track 0" request. Both are cleared so that a later reconnect
                // does not restart playback. As in refreshAdapter, auto-play never interrupts playback.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Idle means stopped, or paused on some other playlist; && binds tighter than ||,
                // so a paused session of this playlist counts as busy. For example, paused on
                // another screen's playlist with autoPlayTrack 2 plays track 2, while paused on
                // this one plays nothing but still clears the request.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // The icons show the resolved modes, which may now come from the service or its
            // playlist.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its last reference and
            // bindRequested stays true, so onStart does not bind again until onStop has reset it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. The connect callback configures the cache files and then
     * starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // configure the cache service for this activity context
            cacheService.setCurrentCache("audio_cache.dat");
            // The current cache file is chosen before this screen's own cache file is merged in,
            // and both happen before startCacheSync reads any item state.
            cacheService.mergeCache("Audio540011_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheSession is cleared only when the cache service disconnects.
            cacheSession = null;
        }
    };

    /**
     * Reconciles the tracks with the cache once both the cache service and a playlist are there.
     */
    private void startCacheSync() {
        // Runs only when both the cache service and a playlist exist. It is called from the cache
        // connection and from refreshAdapter, so whichever comes last starts the pass. A task
        // already running is cancelled, so only the newest pass repaints the list.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this reference, so it must
            // be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Polls the service's position once a second and re-posts itself on the seek bar only while
     * the service is playing. refreshPlaybackUi starts it, and it stops by itself once playback
     * stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's no-position value and shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index, a track that is not
     * a live stream and, for a ringtone, telephony; each failure ends in a toast. A request that
     * passes goes to SetRingtoneService with the track, the playlist folder and the
     * RingtoneManager type, and the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which shows the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // a ringtone can't be set without a telephony service
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only the ringtone, notification and alarm
     * types are accepted; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Hands the playlist manager a template playlist, with its id, automatic play mode and the
     * resolved shuffle and repeat modes. It then starts the EXPAND action with the resource ids of
     * the file, title, description and type arrays and asks for a save afterwards. The refresh
     * animation runs until the PLAYLIST_EXPANDED broadcast or an expansion error stops it.
     */
    private void expandPlaylist() {
        // have the PlaylistManager load and expand the playlist
        Intent svc = new Intent(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio540011_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio540011/playlist_1";
        builder.playMode = Playlist.PlayMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The intent carries no playlist, so the template travels through this static slot and
        // must be set before the service is started.
        Audio540011_PlaylistManager.setCurrentPlaylist(builder.build());

        svc.putExtra(
                "id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540011_track_files);
        svc.putExtra(
                "id.pritafen.lagudiananicoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540011_track_titles);
        svc.putExtra(
                "id.pritafen.lagudiananicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540011_track_descriptions);
        svc.putExtra(
                "id.pritafen.lagudiananicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540011_track_types);
        svc.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540011_playlist.json");
        svc.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshAnimation();
    }

    /**
     * Brings the list up to date with the playlist, then tries any pending auto-play. The cache
     * sync comes first and runs even without a list view. The adapter is created on first use with
     * this activity as click and menu listener, and later calls only swap its playlist. Auto-play
     * needs both the playlist and the service; without the service the request waits for the
     * service connection.
     */
    private void refreshAdapter() {
        startCacheSync();
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540011));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first row that saveListPosition recorded.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Same idle rule as the service connection: play when stopped, or when paused on a
            // different playlist. An explicit index wins over track 0, and both requests are
            // cleared after one attempt whether or not anything played.
            if (autoPlayTrack >= 0) {
                boolean svcPlaylistIsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack); // auto-play track
                } else {
                    if (audioService.isPaused() && !svcPlaylistIsThisPlaylist) {
                        playTrack(autoPlayTrack); // auto-play track
                    }
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean svcPlaylistIsThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0); // auto-play track
                } else {
                    if (audioService.isPaused() && !svcPlaylistIsThisPlaylist) {
                        playTrack(0); // auto-play track
                    }
                }
            } else {
                // Nothing pending: returns without touching startPlaybackPending.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Preferences file that holds the REPEAT_MODE and PLAYLIST_MODE choices. It is separate from
     * the activity's own preferences, which hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
                "id.pritafen.lagudiananicoffline.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved choice wins. getSavedRepeatMode reads OFF when nothing is stored, so the
     * playlist's mode, then the service's, then OFF are used only when it returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // first time through - use default
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as for repeat: the saved choice, which reads SEQUENTIAL when nothing is stored,
     * then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // first time through - use default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Reads the stored enum name. valueOf throws IllegalArgumentException for a name that is not a
     * RepeatMode constant, and setRepeatMode only ever writes mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sMode);
        }
        return mode;
    }

    /**
     * Stored under PLAYLIST_MODE, and only setShuffleMode writes it, using mode.name().
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }
        return mode;
    }

    /**
     * True when the service's playlist is this screen's playlist, whatever the player state, so a
     * paused or stopped session still counts. Many UI updates depend on it, and
     * AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reads listIndex from the activity's private preferences, defaulting to 0, and scrolls that
     * row into view.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // scroll so that first visible item is at listIndex
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
     * playlist it also stores the player state and current index under playerState and
     * currentTrack. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Before Android 6.0 (M), writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Having no telephony manager counts as having telephony; with one, any phone type other than
     * NONE does. Setting a ringtone requires it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Ids of the managed dialogs shown with showDialog. They are built in onCreateDialog and
     * prepared in onPrepareDialog every time they are shown.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * refreshItem is the toolbar's refresh entry, null before the menu exists or after it was
     * removed. startProgressWhenReady remembers an animation request made while it was null, and
     * needRefreshAction keeps the entry at all; both flags are saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it flags the request,
     * so onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Configures the UI for the audio service's playlist and starts the progress updater if the service
     * is playing.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not this screen's session, or no service yet: seeking is disabled, the controls show
            // a reset no-track state, and the rows are repainted.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // refresh the playlist adapter so that current playing item's background is set properly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // The seek bar's range is set to the service's duration, so progress and position
                // share one scale.
                if (audioService.hasTrack()) {
                    // show current time, updater will keep it current
                    seekBar.setMax(audioService.getDuration());
                    // With a title view present, a restored title other than the no-track text is
                    // kept; otherwise the service's now-playing text is shown.
                    if (titleView != null) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // we have old text from restore
                        } else {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    } else {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second poller, which keeps going only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this playlist is the service's, but the time label
                // follows the thumb whenever the service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to this screen's file. The playlist
     * travels through the manager's static slot, set just before the service starts.
     */
    private void savePlaylist() {
        // have the PlaylistManager save the current playlist
        Intent svc = new Intent(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.SAVE",
                null,
                this,
                Audio540011_PlaylistManager.class);
        svc.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", "Audio540011_playlist.json");
        Audio540011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    // stops the blinking and shows the elapsed time
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            // Forces the label visible, since the blink may have stopped on its invisible phase.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility phase of the blinking time label, flipped on each blink tick.
     */
    private boolean textBlinkState = false;
    /**
     * Created together with the activity on the main thread, so runnables posted from fetch
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the elapsed time between visible and invisible; BlinkController decides
     * the timing.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((textBlinkState ? View.VISIBLE : View.INVISIBLE));
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Updates the controls from the audio service's local broadcasts. Every broadcast is ignored
     * unless this screen's playlist is the service's, so another screen's session never touches
     * these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // our UI is not for the active session- ignore this action
                return;
            }
            if ("id.pritafen.lagudiananicoffline.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.STATE");
                intent.getIntExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
                // The state name must match an AudioService.State constant; valueOf throws for any
                // other name, including null.
                AudioService.State state = AudioService.State.valueOf(sState);
                switch (state) {
                    // Preparing shows the pause button at once and zeroes the time before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redoes the full setup, which also sets the duration and restarts the
                    // poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start(); // blink the elapsed time while paused
                        }
                        break;
                    // Stopped resets the time to 0:00 and blanks a real title, leaving the
                    // no-track text as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // refresh the playlist adapter so that current playing item's background is set properly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.lagudiananicoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and the label directly, in addition to the
                    // poller's updates.
                    int position = intent.getIntExtra("id.pritafen.lagudiananicoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("id.pritafen.lagudiananicoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. When the service is stopped and a real
                // title is on screen, new text becomes an empty title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        // ignore auto play from audio service
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("id.pritafen.lagudiananicoffline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("id.pritafen.lagudiananicoffline.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a missing message leaves the title
                // unchanged.
                String msg = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. Loaded and expanded playlists replace this screen's
     * playlist but keep the current shuffle and repeat choices. A missing saved playlist leads to
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // use the loaded playlist
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // playing above is computed from the old playlist: it is true when the service has
                // no playlist or holds the same one, and then the new playlist is handed to the
                // service below. The modes are resolved before the swap, so the new playlist
                // inherits them.
                Playlist.RepeatMode currentRepeat = resolveRepeatMode();
                Playlist.ShuffleMode currentShuffle = resolveShuffleMode();
                Playlist newPlaylist = Audio540011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    // sync runs before the adapter refresh, so the playlist already carries the
                    // service's current index and state when the list is redrawn; the loaded list
                    // is then saved again.
                    sync();
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Unlike the expanded branch, this one also redraws the controls and resumes
                    // blinking for a paused session.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // we are bound to the service and updating UI so adjust now playing behavior
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkController != null) {
                                // blink the elapsed time field
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // follow "not found" with a "expand the playlist" intent
                expandPlaylist();
            } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // use the expanded playlist
                boolean playing = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same steps as the loaded case, without the save, because the expansion was
                // requested with saving, and without redrawing the controls.
                Playlist.RepeatMode currentRepeat = resolveRepeatMode();
                Playlist.ShuffleMode currentShuffle = resolveShuffleMode();
                Playlist newPlaylist = Audio540011_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    sync();
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.STATUS"); // which action triggered this
                if (sStatus != null) {
                    // Only an expansion error needs handling here; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("id.pritafen.lagudiananicoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each track's cache record with the file system and the player in the background
     * and reports whether any record changed. Records marked downloaded whose file is missing, or
     * whose download is not allowed, are unmarked; records with status DOWNLOADED but no flag get
     * the flag or drop to NONE. With the audio service present, it also starts queued downloads
     * and sets the status of the current track. onPostExecute repaints the list after a change.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; every piece of state is read through it.
         */
        Audio540011 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per pass, so every item is judged by the same policy.
                boolean allowDownload = NetworkPolicy.allowDownload();
                boolean wifiOnly = NetworkPolicy.isWifiOnly();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this session the current item is AudioItem.empty(), and the
                    // current-track branch further down is skipped in that case anyway.
                    AudioItem currentItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so cancel(true) ends the pass early
                        // while the changes already made stay.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri; // url
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // The file counts only if downloading is allowed, the record names
                                // a file and that file exists at the cache path; with downloads
                                // disallowed, every marked record is unmarked.
                                if (cacheItem.downloaded) {
                                    // this item is marked as downloaded - see if it is still there
                                    boolean isDownloaded = (allowDownload
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(key)).exists());
                                    if (!isDownloaded) {
                                        // the file seems to be gone - fix that
                                        activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // this item is not marked as downloaded
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    // The status can say DOWNLOADED while the flag is off; the
                                    // file check settles which of the two is right.
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // the status is set to downloaded - check the file and fix the flags
                                        boolean isDownloaded = (allowDownload
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(key)).exists());
                                        if (isDownloaded) {
                                            activity.cacheService.setItemDownloaded(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Under the wifi-only policy, a queued track that is downloadable
                                // and not a live stream is handed to the cache service's download.
                                if (wifiOnly && status == CacheItem.CacheStatus.QUEUED) {
                                    // this item is on the cache queue
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        // this isn't a live stream so ask the cache service to download it
                                        activity.cacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of this session is set to STOPPED.
                                    if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                        // this item thinks it is streaming or playing
                                        if (!isPlayingThisPlaylist || !isCurrentItem) {
                                            // the item is playing or streaming but it isn't supposed to be
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused; a
                            // stopped service leaves it as it is. This runs even when hasItem was
                            // false above.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // this item should be streaming, playing or paused
                                boolean audioPlaying = activity.audioService.isPlaying();
                                if (audioPlaying) {
                                    // audio service is playing so this one should be either streaming or playing
                                    boolean isStream = activity.audioService.isStreaming();
                                    if (isStream) {
                                        // the item should be streaming
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        // the item should be playing
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // no service but still can ask the cache service if anything is downloaded
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri; // url
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    // this item is marked as downloaded - see if it is still there
                                    boolean isDownloaded = (allowDownload
                                            && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getCachePath(key)).exists());
                                    if (!isDownloaded) {
                                        // the file seems to be gone - fix that
                                        activity.cacheService.setItemDownloaded(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // this item is not marked as downloaded
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // the status is set to downloaded - check the file and fix the flags
                                        boolean isDownloaded = (allowDownload
                                                && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getCachePath(key)).exists());
                                        if (isDownloaded) {
                                            activity.cacheService.setItemDownloaded(key, true);
                                        } else {
                                            activity.cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // playlist is present but no cache service
            }
            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone, even if it changed records.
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

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * updates the playlist for the audio service. this method is needed
     * because it's possible for the service to already playing a different playlist when this activity
     * starts.
     */
    private void sync() {
        // Does nothing until both the service and a playlist exist.
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                // Equal contents need no index adjustment. Only when the same playlist differs in
                // contents or current track is the current track looked up again.
                if (!svcPlaylist.isEqual(playlist)) {
                    boolean isSamePlaylist = (svcPlaylist.isSamePlaylist(playlist));
                    // A different playlist in the service is left untouched and the method
                    // returns, so the service keeps it.
                    if (!isSamePlaylist) {
                        return;
                    }
                    // keep the playlist but update the current track position
                    int track = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is looked up in this playlist, first as the same
                    // item and then by URI. For example, service index 3 for a track now at row 5
                    // of this playlist gives 5; a track found neither way gives -1.
                    if (track == -1 || !AudioItem.areSame(svcPlaylist.getItem(track), audioService.getCurrentItem())) {
                        // the svc item index has changed - fix up the index
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            track = playlist.indexOf(svcItem);
                            if (track == -1) {
                                track = playlist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index of -1 or out of range leaves this playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // keep the player state
                playlist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or holds an equal or the same one, so the
            // service ends up holding this instance, with startPosition reset to 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the pause button while this playlist is playing and the play button otherwise.
     * @param playing true if playback is running
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playback runs and the session is this playlist's;
        // every other case shows play.
        boolean shouldHidePlayButton = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldHidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldHidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL gets the shuffle drawable in the secondary colour, SHUFFLE keeps the current
     * drawable in the primary colour, and any other mode falls back to the secondary look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the icon,
     * stores the choice under PLAYLIST_MODE and can show a toast. SHUFFLE reorders this playlist
     * each time it is chosen. The service's playlist is reshuffled only when its order differs
     * from this one's, or when there is no local playlist. SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat drawable in the secondary colour. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the repeat drawable, both in the primary colour; the final SRC_IN
     * filter sets the colour for all three.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service directly and to the local playlist's
     * field, then is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the text on screen instead of queueing toasts; empty
     * text shows nothing.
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
     * statusText changes even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the track on this playlist. Then, when the adapter has an item at that index and the
     * service is there, the service gets this playlist from the start and a play intent carrying
     * the index. Without the service only the selection changes. If not yet bound, it binds with
     * the play intent; otherwise it redraws the controls now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // update the audio service with the playlist
            audioService.setPlaylist(playlist);
            // start from start
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // send the play intent
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            if (titleView != null) {
                // null the title view so that it is refreshed when ready
                titleView = null;
            }
            // In the unbound case, the connection callback redraws the controls once the bind
            // completes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A page swatch of -1 means none; any other value colours the control bar. The toolbar colour
     * then goes through applyToolbarColors, where -1 again means it is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int pageSwatch, int toolbarColor) {
        if (pageSwatch != -1) {
            swatchColor = pageSwatch;
            LinearLayout buttons = findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    private int swatchColor;

    /**
     * Resolves primaryColor, taking it from the toolbar theme when given -1 and keeping the
     * previous value when that theme attribute is absent. secondaryColor is then derived from the
     * theme and primary, or equals primary. The controls are tinted next: shuffle and repeat start
     * in secondary here, and updateShuffleIcon and updateRepeatIcon recolour them for the active
     * mode.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.createThemedContext(this, theme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.createThemedContext(this, theme), primaryColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540011_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls and the list, restores the dialog fields and the title, works out
     * auto-play, and starts getting a playlist. A plain list is built directly from resource
     * arrays, an expandable one is loaded through the playlist manager, and nothing is requested
     * while the manager is already busy. Binding the services and registering receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers and onStop unregisters the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540011_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id View.NO_ID the inflated controls keep the id from their own
            // layout. The play, pause, prev, next, shuffle and repeat lookups below only find
            // their buttons after this inflation, so the stub must be inflated before any of them.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        // Every control is wired to onClick, which tells them apart by view id.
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
        // The list must be found, since it is used without a null check here and in many handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; -1 means not yet set.
        if (accentColor == -1) {
            accentColor = ThemeUtils.getAccentColor(this);
        }

        // gettingTrackInfo marks a restored dialog or unfinished fetch. It forces the playlist to
        // be reloaded with no age allowance.
        boolean gettingTrackInfo = false;
        // Restores the dialog text, the title and the refresh flags saved by onSaveInstanceState;
        // a missing scroll key reads as 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Restores the failed-stream URL, so the same stream is not fetched again after
            // recreation.
            lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // see if the intent has instructions to auto-play a track; a recreated screen leaves
            // playback as it is, so they count only at launch
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Track 0 is requested only on a fresh launch that did not come from a notification.
        startPlaybackPending = (savedInstanceState == null && !launchedFromNotification);

        // When the manager is already loading or expanding, no new request is sent and its reply
        // is awaited.
        if (!Audio540011_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540011_track_types, R.array.Audio540011_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 while a dialog or a fetch is being restored, and one day (86,400,000
                // ms) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A plain list is built at once from the four resource arrays with the resolved
                // modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio540011/playlist_1";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                        R.array.Audio540011_track_files,
                        R.array.Audio540011_track_titles,
                        R.array.Audio540011_track_descriptions,
                        R.array.Audio540011_track_types);
                tracksBuilder.playMode = Playlist.PlayMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolveShuffleMode();
                tracksBuilder.repeatMode = resolveRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags; a recreated screen keeps the restored
            // values.
            if (savedInstanceState == null) {
                // being launched fresh while a playlist load or expansion was already in progress
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540011_track_types, R.array.Audio540011_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio540011_PlaylistManager.isExpanding(this)) {
                // the service is already expanding a playlist- show the refresh animation
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // init ad units
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours first; onToolbarSwatchReady can replace them later.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // init ad units
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the managed dialogs, which are cached per id until removeDialog discards them. The
     * info dialog inflates trackInfoView, which refreshTrackInfoViews fills later, and its OK and
     * cancel both clear showingTrackInfo. The progress dialog's cancel stops the running fetch and
     * removes the dialog, so the next request builds it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel with no running task leaves the dialog and the pending item as
                        // they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the progress dialog it starts a fetch for pendingItem: a live
     * stream asks its server unless its URL failed before, an asset track is read through an asset
     * file descriptor, and any other track is read from its URI. Every result or error posts the
     * info dialog. For the info dialog it pushes the fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.trackType.isLiveStream()) {
                        // this is a live stream- get details from the server
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // On error the stream's URL is remembered and the dialog shows the
                            // unavailable notice in the stream section; cancel only clears the
                            // task and the pending item.
                            UrlTrackInfoTask.Callback callback = new UrlTrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfoResult(PlaylistResult data) {
                                    showTrackInfo(item, data);
                                }
                                @Override
                                public void onTrackInfoError(String error) {
                                    // A stream whose status page can't be read isn't asked again.
                                    lastFetchedUrl = item.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                                trackTitle = item.title;
                                                String newline = System.getProperty("line.separator");
                                                trackShoutcast = getString(R.string.metadata_status_unavailable) + newline + newline + getString(R.string.metadata_unavailable_text1);
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void cancel() {
                                    pendingItem = null;
                                    infoTask = null;
                                }
                            };
                            // Stored before execute, so the progress dialog's cancel can reach it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A stream that failed before skips the fetch and shows only its title
                            // and description.
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        // get details from the file
                        pendingItem = item;
                        // For files the unavailable notice goes into the artist section, since the
                        // stream section stays empty.
                        UrlTrackInfoTask.Callback callback = new UrlTrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoResult(PlaylistResult data) {
                                showTrackInfo(item, data);
                            }
                            @Override
                            public void onTrackInfoError(String error) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            trackTitle = item.title;
                                            trackShoutcast = "";
                                            String newline = System.getProperty("line.separator");
                                            trackArtist = getString(R.string.metadata_status_unavailable) + newline + getString(R.string.metadata_unavailable_text2);
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                            @Override
                            public void cancel() {
                                pendingItem = null;
                                infoTask = null;
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                String playlistFileName = fileName;
                                // Asset path is the playlist folder plus the file name: folder
                                // music and URI a.mp3 give music/a.mp3, and a null or empty folder
                                // uses the name alone.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    playlistFileName = playlistFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(playlistFileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            trackTitle = item.title;
                                            trackShoutcast = "";
                                            String newline = System.getProperty("line.separator");
                                            String cannotQueryMessage = getString(R.string.audio_track_info_dialog_title) + newline + newline + getString(R.string.audio_track_info_dialog_cannot_query_message);
                                            trackArtist = cannotQueryMessage;
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch; the removal is posted, so
                    // it happens after showDialog has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
        }
    }

    /**
     * Binds the audio service unless a bind is done or pending, sending the START action with
     * player type 0. It then starts and binds the cache service, registers the three receivers
     * once, and redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "id.pritafen.lagudiananicoffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Started as well as bound, so a download outlives this screen.
        Intent cacheIntent = new Intent("id.pritafen.lagudiananicoffline.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        // Registered through the local broadcast manager, so only broadcasts sent inside this app
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudiananicoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Redrawn now with whatever service reference is held; the connection callback redraws
        // again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services, unregisters the receivers and
     * forgets the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio540011_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in flight is released too. Unbinding clears both flags, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is bound on every onStart, so it is unbound on every onStop.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on their next use.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list position each time the screen leaves the foreground, so refreshAdapter can
     * scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition(); // remember the current list position
        retainingInstance = false;
    }

    /**
     * For an expandable playlist, reads the manager's last status on return from the stopped
     * state. EXPANDED expands again, SAVED reloads with a one-day allowance, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio540011_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves what onCreate restores: the pending track, the failed-stream URL, the dialog fields,
     * the refresh flags and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // remember the item whose track info is being fetched
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFetchedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo) {
            // see if the scroll position is known
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingInstance;

    /**
     * Marks the instance as being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the share item as an always-shown action with its icon when shareActionEnabled, and
     * removes it otherwise. The refresh item stays only for expandable playlists, and an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the resolved modes. Any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = null;
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                subItem = submenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Shuffle choices apply at once but leave handled false, so the
     * superclass also sees them, while repeat choices apply only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service's current track when it has one, else from
                // this playlist's selected track, else from the app name. For example, with the
                // service playing a track that has a share URL, the text is the listening_to text,
                // a space and the track URI.
                String trackDesc = "";
                if (audioService != null && audioService.hasTrack()) {
                    // currently playing a track
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareUrl()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += currentItem.uri; // add the URL
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // use the selected item
                    AudioItem selected = playlist.getCurrentItem();
                    trackDesc = getNowPlayingText(selected);
                }
                if (trackDesc.length() == 0) {
                    // have no track- just share the app name
                    trackDesc = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(sendIntent);
                handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopItIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopItIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the current track, or says there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Negative indexes, such as a row without a position, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, and
     * onContextItemSelected reads both back: 6 for info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry also needs telephony, and an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info needs the item itself, so it is offered only when the playlist returns one.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the service this playlist and plays its current index, or 0 without a
                // playlist, whichever playlist the service had before.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // With this playlist in the service, previous and next go to the service;
                // otherwise they only move this playlist's selection and repaint the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing - just move the selection
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // not playing - just move the selection
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the resolved mode, so the stored preference decides what the
                // current state is.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // cycle off -> one track -> all tracks -> off
                switch (resolveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id. An id of -1 and
     * unknown groups go to the superclass, and every handled group returns true even when its
     * preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Setting a sound checks the write-settings grant first and storage permission second,
            // so the two prompts come one after the other.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, index);
                    } else {
                        checkSettingsPermissionThenSet(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, index);
                    } else {
                        checkSettingsPermissionThenSet(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, index);
                    } else {
                        checkSettingsPermissionThenSet(3, index);
                    }
                }
                break;
            case 4:
                // Shares the chosen row's track rather than the one that is playing.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String trackDesc = getNowPlayingText(selected);
                            if (trackDesc.length() == 0) {
                                // just insert the app name
                                trackDesc = getString(R.string.listening_to, ThemeUtils.getAppName(this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a track and plays it when ready. The play intent carries the index,
            // playlist id, manager prefix, title and a pending intent that reloads this playlist,
            // and it is wrapped in a PendingIntent handed to the cache service with the download
            // request.
            case 11:
                // download the track and play it once it is available
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // A fresh request code for each download keeps the PendingIntents of
                        // different tracks apart, since the system treats intents that differ only
                        // in extras as the same.
                        int requestCode = UniqueIds.next();
                        String title = selected.title;
                        Intent playIntent = new Intent(
                                "id.pritafen.lagudiananicoffline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.TRACK_INDEX", index);
                        playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540011_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio540011_PlaylistManager.createLoadIntent(this, "Audio540011_playlist.json");
                        playIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent carries the same pending intent.
                            if (cacheService != null) {
                                cacheService.requestDownload(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent svc = new Intent(
                                        "id.pritafen.lagudiananicoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                svc.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", selected.uri);
                                svc.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", true);
                                svc.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download the track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent svc = new Intent(
                                    "id.pritafen.lagudiananicoffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svc.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", selected.uri);
                            svc.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", false);
                            startService(svc);
                        } else {
                            cacheService.download(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause here, and stop in the next group, act only when the service's session is this
            // playlist and this row is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        // we are playing from this playlist & the playlist is at this track
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent pauseItIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseItIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        // we are playing from this playlist & the playlist is at this track
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent stopItIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopItIntent);
                    }
                }
                break;
            // Rewinding the current track seeks the player to 0 and also zeroes its stored
            // progress; for any other track only the stored progress is zeroed, and only with a
            // bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    // set play position to 0
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needsUpdate = false;
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        // we are playing from this playlist & the playlist is at this track
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        needsUpdate = true;
                    } else {
                        // set position in cache if a cacheService is running
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            needsUpdate = true;
                        }
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent svc = new Intent(
                                    "id.pritafen.lagudiananicoffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            svc.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", selected.uri);
                            startService(svc);
                        } else {
                            cacheService.deleteCache(selected.uri);
                        }
                    }
                }
                break;
            // pendingItem is set first because showing the progress dialog calls onPrepareDialog,
            // which starts the fetch from it.
            case 6:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Asks the user to grant write-settings access. OK opens the system settings screen for this
     * package with request code 50, which onActivityResult handles; cancel or back clears the
     * pending request.
     */
    private void checkSettingsPermissionThenSet(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:id.pritafen.lagudiananicoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen, a granted permission resumes the stored request at the
     * storage-permission step and a refusal clears it. Only the permission itself is checked, not
     * the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // retry the requested operation now that we have write settings permission
                        checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types, and a grant sets that sound for pendingTrackIndex.
     * An empty result array means the prompt was cancelled. The pending request is cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
}
