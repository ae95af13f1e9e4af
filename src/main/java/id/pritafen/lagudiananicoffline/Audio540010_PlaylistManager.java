/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is kept in a field and also
 * written to a private preferences file, so the static helpers can query progress from any
 * context. A load reads a file through Playlist.PlaylistLoader and can reject it as stale by age.
 * It then publishes the result in the static currentPlaylist and notifies AudioService. Expand and
 * save both read currentPlaylist, so a successful load or setCurrentPlaylist must come first. A
 * cancel request is caught in onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540010_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix. Broadcast names add a "broadcast." segment, so an
     * action name and a broadcast name can never be equal.
     */
    public static final String ACTION_PREFIX = "id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_STATUS = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILENAME = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pritafen.lagudiananicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This value is used only when a load intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * This preferences file holds only the STATUS key. setStatus rewrites it on every transition.
     */
    private static final String PREFS_NAME = "id.pritafen.lagudiananicoffline.Audio540010.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static so the playlist outlives one intent and one service instance. Load, expand, save and
     * setCurrentPlaylist all read or replace it within the process.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and never cleared in this class. Once set, later
     * loads and expands handled by this instance report cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Kept in a field so onStartCommand and onDestroy can reach the loader that is running and
     * mark it cancelled. Both loading and saving replace it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio540010_PlaylistManager() {
        super("Audio540010_PlaylistManager");
    }

    /**
     * Passing 0 as the max age turns off the staleness check, because loadPlaylist applies it only
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio540010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale file, missing file or IOException, and sets the
     * matching status. Only a successful read sets FRESH and calls AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before open, so the age is measured from when the load began.
                long currentTime = System.currentTimeMillis();

                loader.open(this, filename);

                if (!loader.isCancelled()
                        && !loader.hasError()) {
                    if (maxAgeMillis > 0) {
                        // With maxAge 86,400,000 and a file last modified 25 hours ago, the age is
                        // 90,000,000, which is larger, so the result is STALE and null. A negative
                        // age, meaning a modification time in the future, also counts as stale.
                        long ageMillis = currentTime - loader.lastModified;
                        if ((ageMillis < 0) || (ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                // If the loader reports a cancel or an error without throwing, this returns null
                // and leaves the status the caller set, normally LOADING.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one because FileNotFoundException
                // is a subclass. The order is what separates NOT_FOUND from ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, since the success and stale paths return earlier.
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. A stored string that is not a PlaylistStatus constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws
     * IOException, it falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        if ((playlist != null)
                && !(filename == null || "".equals(filename))) {
            // SAVING is written before the write starts. This makes isSavingOrExpanding true
            // during the write and keeps onDestroy from cancelling the writer.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel that arrives during the save targets this
            // writer.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcast status extras and onDestroy. The preferences copy feeds the
     * static readStatus helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so a readStatus that follows
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status name, so callers must set the failure status first,
     * as every caller here does.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so nothing may be sent before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress, so
        // a write is not interrupted. The expander is cancelled whatever the status.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true while the worker reads.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Both a null and an empty filename fail here with ERROR_LOADING, without creating
                // a loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked only after the load finishes, and it includes an expander left from
                    // an earlier expand. When this holds, the result is reported as cancelled even
                    // if a playlist was read and AudioService was already notified.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist == null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        // It can also be LOADING when the loader stopped without throwing.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    } else {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever currentPlaylist holds. If it is null, the result is
                // ERROR_EXPANDING with no filename or id in the broadcast.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    Playlist expandedPlaylist = null;

                    // These ids default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist. Callers must
                    // therefore supply all four.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still reaches
                    // savePlaylist. That call rejects it and ends in ERROR_SAVING.
                    final boolean saveAfterExpand =
                            (!("".equals(filename))
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander gets the id and title here. Artwork, category, sort
                            // order and description are copied next, so the expanded playlist
                            // keeps the source's metadata.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                expander.artwork = playlistToExpand.artwork;
                                expander.category = playlistToExpand.category;
                                expander.sortOrder = playlistToExpand.sortOrder;
                                expander.description = playlistToExpand.description;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a result: a built expandedPlaylist is dropped if the
                    // expander reports cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the expansion before the broadcast and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and finally to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null or the filename is
                // empty, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with an earlier request. stopSelf() without a start id asks the service to
     * stop whatever other start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents are still passed on to super, so they are queued and later reach
        // onHandleIntent, where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
