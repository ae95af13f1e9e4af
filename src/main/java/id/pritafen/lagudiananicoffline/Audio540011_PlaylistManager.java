/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * Intents whose action selects the branch in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components without a service instance. Results
 * go out as local broadcasts. The last playlist that was loaded or expanded is kept in a static
 * field, which the expand and save branches read. A CANCEL intent is acted on in onStartCommand
 * before it is queued, by flagging the active loader or expander and stopping the service.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540011_PlaylistManager  extends IntentService {

    /**
     * Shared across all instances. Load and expand set it, and expand and save read it, so an
     * EXPAND or SAVE that comes before any load finds it null unless setCurrentPlaylist was
     * called.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Audio540011_PlaylistManager() {
        super("Audio540011_PlaylistManager");
    }



    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist. An intent lacking that extra gets one day as the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.LOAD",
                null,
                context,
                Audio540011_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }


    /**
     * Returns the parsed playlist, or null when cancelled, stale or on an I/O failure, and records
     * the outcome through setStatus for onHandleIntent to report. On success it also hands the
     * playlist to AudioService.onPlaylistLoaded before returning.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus problemStatus;
        long currentTime;
        long ageMillisecs;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return result;
        }

        try {
            // The time is taken before open, so the age is measured from the start of the request.
            currentTime = System.currentTimeMillis();
            loader.open(this, fileName);
            if (loader.isCancelled() || loader.isCancelPending()) {
                // Cancelled: result stays null
            } else {
                // With currentTime 1,000,000 and lastModified 900,000 the age is 100,000 ms, which
                // is fresh under a one-day limit of 86,400,000. A lastModified of 1,100,000 gives
                // -100,000 and counts as stale. A max age of 0 or less skips this check entirely.
                ageMillisecs = currentTime - loader.lastModified;
                if (maxAgeMillisecs > 0 &&
                        (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // The file's timestamp is in the future or the file
                    // is too old, so return null as the result
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The file isn't too old so load the actual
                    // playlist
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            }
            return result;
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND rather than as a load error, and no stack
            // trace is printed.
            problemStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            problemStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(problemStatus);

        return result;
    }



    /**
     * Reads the persisted status so callers without a service instance can poll it, and returns
     * UNKNOWN when nothing has been stored. The stored text must match a PlaylistStatus constant
     * name, because Enum.valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences preferences;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;


        preferences = contextWrapper.getSharedPreferences(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
        } else {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Common prefix of the action and broadcast strings used in this class. The extras use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }


    /**
     * Writes the playlist to fileName through a PlaylistLoader that wraps it. Success ends in
     * SAVED plus a PLAYLIST_SAVED broadcast. A null playlist, a null or empty name, or an
     * IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (null == playlistToSave || null == fileName || "".equals(fileName)) {
            // Set an error status and broadcast, then exit
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error path that follows the if-else.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }



    /**
     * Every status change goes through here, which keeps the field and the stored preference
     * equal.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus("STATUS", value);
    }


    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String statusKey, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences preferences;

        preferences = getSharedPreferences(
                "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(statusKey, value.name());
        editor.commit();
    }


    /**
     * The STATUS extra carries the status last set, so setStatus must be called before this to say
     * which failure happened. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because IntentService calls onCreate before any onHandleIntent, so every
        // broadcast method can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {
        // When the service is torn down, a loader that is still running or pending is marked
        // cancelled, except while saving, so a write in progress is not flagged as cancelled.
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
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        Playlist playlist;
        Intent broadcastIntent;

        if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is validated, so pollers see the request as
            // under way until the outcome below overwrites it.
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra(
                    "id.pritafen.lagudiananicoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                // Set an Error status and broadcast, then return
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // Cancellation wins over any result, even a playlist that loaded, and currentPlaylist
            // is then left unchanged.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated only on success, so after a failed load EXPAND
                    // and SAVE still see the previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It
                // is still LOADING when the loader only had a cancel pending, since loadPlaylist
                // then returns null without setting a status.
                broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME", fileName);

                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.EXPAND".equals(action)) {
            // Expands the current playlist with tracks taken from four string-array resources
            // named in the intent. On success the expanded playlist replaces the current one and
            // is optionally saved.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist;
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistToExpand.id;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String fileName;
            boolean saveWhenDone = false;

            // Missing resource-id extras default to 0. Each id must name a string array, because
            // getStringArray throws Resources.NotFoundException otherwise and nothing here catches
            // it.
            filesResId =
                    intent.getIntExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId =
                    intent.getIntExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId =
                    intent.getIntExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId =
                    intent.getIntExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME");
            // An empty file name disables saving. A null name passes this test, and savePlaylist
            // then ends in ERROR_SAVING if the SAVE_AFTER_EXPANDING flag is set.
            saveWhenDone = !"".equals(fileName);
            if (saveWhenDone) {
                saveWhenDone =
                        intent.getBooleanExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                newPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlistToExpand == null) {
                newPlaylist = null;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    newPlaylist = null;
                } else {
                    // The expander copies the id, title, description, artwork, category and sort
                    // order of the current playlist, then gets the four resource arrays together
                    // in addTracks.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                    if (expander == null) {
                        newPlaylist = null;
                    } else {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = playlistToExpand.description;
                        expander.artwork = playlistToExpand.artwork;
                        expander.category = playlistToExpand.category;
                        expander.sortOrder = playlistToExpand.sortOrder;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel raised on the expander from the main thread during addTracks is checked
            // first, so a playlist that was already built is discarded.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast is sent,
                    // and saving runs only afterwards, so SAVED follows EXPANDED.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(
                            "id.pritafen.lagudiananicoffline.PlaylistManager.extra.PLAYLIST_ID",
                            newPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if (saveWhenDone) {
                    savePlaylist(newPlaylist, fileName);
                }
            }
        } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.CANCEL".equals(action)) {
            // CANCEL was already handled in onStartCommand, so when this queued copy reaches the
            // worker there is nothing left to do.
            return;
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can reach work already running on the worker thread. Every intent, CANCEL included, is still
     * passed to the superclass and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent == null) {
        } else {
            action = intent.getAction();
            if ("id.pritafen.lagudiananicoffline.Audio540011.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // for any loader or expander still running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
