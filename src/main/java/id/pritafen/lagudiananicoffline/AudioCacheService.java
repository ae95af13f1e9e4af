/*
 * Runs a bound and started Android service that keeps a map of cached audio items and drives
 * separate download, load, save and update services through intents. It then turns their local
 * broadcasts back into map changes and into its own app-wide events. A download request marks the
 * item QUEUED, starts the downloader and adds the key to pendingDownloads. It also raises
 * activeTasks and puts the service in the foreground; each DOWNLOADED, CANCELLED or ERROR result
 * for a tracked key lowers the count again. When the count reaches zero, the service saves the
 * cache if it changed and leaves the foreground. Named cache maps live in a static registry, and
 * the fields loadingName, savingName and currentCacheName decide which loader, saver and
 * downloader results are acted on. The receivers registered in onCreate are the only path by which
 * those results come back.
 */
package id.pritafen.lagudiananicoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder built over this instance from onBind, so they call the public
 * final methods directly. The same work can also be requested through the actions handled in
 * onStartCommand.
 */
public class AudioCacheService extends Service implements ServiceSession {
    /**
     * Inner, non-static receiver, so it reads and writes the service's fields directly; it is
     * registered in onCreate for the four AudioCacheLoader broadcasts and unregistered in
     * onDestroy.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Every branch matches its FILENAME extra against currentCacheName or loadingName, so
         * results for loads this service is no longer waiting on are dropped without side effects.
         */
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // The flag is true only for loads started by mergeCache; loads started by
                    // loadCache put no such extra, so they read false and take the selection
                    // branches below.
                    final boolean merge = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // A merge result whose name equals the current cache is ignored, leaving
                        // merged false, so no LOADED broadcast is sent for it.
                        if (file.length() > 0 && !file.equals(AudioCacheService.this.currentCacheName)) {
                            // The merged data is looked up in the static registry by the file
                            // name; if nothing is registered under it, the whole merge is skipped
                            // and nothing is broadcast.
                            final AudioCacheMap mergedCacheMap = AudioCacheService.findCacheMap(file);
                            if (mergedCacheMap != null) {
                                //Assign listeners to new cache map
                                mergedCacheMap.deleteListener = AudioCacheService.this.deleteListener;
                                // Reattaching both listeners is what makes later deletes and
                                // status changes on the adopted map reach this service's
                                // broadcasts and dirty flag.
                                mergedCacheMap.statusListener = AudioCacheService.this.statusNotifier;

                                // The reference check keeps a map from being merged into itself
                                // when the registry already returned the current map; a null
                                // current map has nothing to contribute.
                                if (mergedCacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    //Merge status of cache items
                                    mergedCacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }

                                //Replace current cache map with merged version and register it under the current name
                                AudioCacheService.this.cacheMap = mergedCacheMap;
                                // From here until the remove below, both the current name and the
                                // merged file name point at the same map in the registry. If
                                // currentCacheName is empty, registerCacheMap ignores the call and
                                // the map is held only by the field.
                                AudioCacheService.registerCacheMap(AudioCacheService.this.currentCacheName, AudioCacheService.this.cacheMap);

                                //Delete file
                                final File f = AudioCacheService.this.getFileStreamPath(file);
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, so the merged file is removed from the
                                // same place file names are given relative to.
                                final String previousPath = f.getAbsolutePath();
                                // Deletion runs asynchronously through FileDeleteTask, so the code
                                // below does not wait for the file to be gone.
                                if (f.exists()) {
                                    //The result of deleting the merged file is ignored
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    task.execute(previousPath);
                                }

                                // Marking the name as not found makes mergeCache refuse to start
                                // another merge of this file, even if the asynchronous delete has
                                // not finished yet.
                                markNotFound(AudioCacheService.this, file);

                                //Remove from cache map
                                if (AudioCacheService.cacheMaps != null) {
                                    // cacheMaps can still be null here when the current name was
                                    // empty, since registerCacheMap then did not create it.
                                    AudioCacheService.cacheMaps.remove(file);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping lastChangeTime makes hasChangesSinceSave true, so the next
                            // saveIfChanged writes the merged state under the current name.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else if (file.equals(AudioCacheService.this.currentCacheName)) {
                        // Non-merge load of the cache that is currently selected. With no
                        // registered map, a fresh empty map becomes current and is registered
                        // under the name before loadCache is called.
                        AudioCacheMap cacheMap = findCacheMap(file);
                        if (cacheMap == null) {
                            //Create new cache
                            AudioCacheService.this.cacheMap = new AudioCacheMap(defaultCacheSize(), AudioCacheService.this.deleteListener);
                            AudioCacheService.this.cacheMap.statusListener = AudioCacheService.this.statusNotifier;
                            AudioCacheService.registerCacheMap(file, AudioCacheService.this.cacheMap);
                            AudioCacheService.this.loadCache(file);
                        } else {
                            //Select the loaded cache, merging the current one into it
                            selectCache(file, true);
                        }
                        // A queued request for this same name is now satisfied, so it is cleared
                        // rather than repeated after the next save.
                        if (file.equals(AudioCacheService.this.queuedLoadName)) {
                            AudioCacheService.this.queuedLoadName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                        // loadingName is cleared last, which lets a later loadCache call for this
                        // name start a new load; until then loadCache skips requests for it.
                        AudioCacheService.this.loadingName = "";
                    } else if (file.equals(AudioCacheService.this.loadingName)) {
                        // Another cache's map is now registered, ready to be selected.
                        AudioCacheService.this.broadcastLoaded(file);
                        AudioCacheService.this.loadingName = "";
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                // Only a cancellation for the load being waited on is forwarded; a null or
                // different name leaves loadingName untouched.
                if (file != null && file.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                // As in the LOADED branch, the merge flag separates merges from normal loads.
                final boolean merge = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A missing merge file is recorded in preferences, so mergeCache skips this
                    // name from then on; no error is broadcast for it.
                    markNotFound(AudioCacheService.this, file);
                } else {
                    // A missing file for a normal load is reported as a generic error with an
                    // empty FILE extra, only if this is the load being waited on.
                    if (file != null && file.equals(AudioCacheService.this.loadingName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingName = "";
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped silently; only the awaited normal load
                // produces an ERROR broadcast and clears loadingName.
                if (!merge && file != null && file.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. All three outcomes for the awaited name clear savingName
     * and then start any queued load, so a waiting load request runs whether the save succeeded or
     * not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                // Results for a name other than savingName are ignored, for example a save that
                // was superseded when startSaving was called with a different name.
                if (file != null && file.equals(AudioCacheService.this.savingName)) {
                    // Only a successful save moves lastSaveTime. Example: a change at 1000 ms and
                    // a save at 500 ms mean unsaved changes; SAVED at 2000 ms clears that until
                    // the next change stamps a later time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(file);
                    AudioCacheService.this.savingName = "";
                    //Perform any pending cache load request
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        // loadCache sets loadingName, and also clears queuedLoadName itself when
                        // the names match, so the reset on the next line is a second,
                        // unconditional clear.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingName)) {
                    // A cancelled save leaves lastSaveTime as it was, so hasChangesSinceSave stays
                    // true and the next saveIfChanged retries the save.
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingName = "";
                    //Perform any pending cache load request
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingName)) {
                    // A failed save is reported with no file name and, like a cancellation, keeps
                    // the cache counted as changed.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingName = "";
                    //Perform any pending cache load request
                    if (AudioCacheService.this.queuedLoadName != null && AudioCacheService.this.queuedLoadName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadName);
                        AudioCacheService.this.queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache other than the current one. The KEY and PATH extras it reads are
     * the ones put on the update intent there, next to the copied downloader extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", false);
                    // The AUTOPLAY flag and PendingIntent come from the downloader extras copied
                    // onto the update intent, so a track downloaded for another cache can still
                    // start playing here.
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download is still
                                // recorded and broadcast below.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only keys in pendingDownloads were counted into activeTasks, so only those
                    // give a task back. Untracked keys are broadcast without touching the count.
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isQueued and trackDownload both
                                // treat null as an empty set.
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        //Decrement the foreground task count, leaving the foreground when none remain
                        --AudioCacheService.this.activeTasks;
                        // Clamping at zero keeps an unmatched decrement from leaving a negative
                        // count. Example: 1 task left, decrement to 0, save if changed, then
                        // stopForeground(true), which also removes the download notification.
                        if (AudioCacheService.this.activeTasks <= 0) {
                            AudioCacheService.this.activeTasks = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates send no broadcast; they only give back the
                    // foreground task a tracked key was holding.
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        //Decrement the foreground task count, leaving the foreground when none remain
                        --AudioCacheService.this.activeTasks;
                        if (AudioCacheService.this.activeTasks <= 0) {
                            AudioCacheService.this.activeTasks = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        //Decrement the foreground task count, leaving the foreground when none remain
                        --AudioCacheService.this.activeTasks;
                        if (AudioCacheService.this.activeTasks <= 0) {
                            AudioCacheService.this.activeTasks = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the private preferences file that holds the not-found flags; each flag key is
     * NOT_FOUND_PREF followed by the cache file name.
     */
    private static final String SHARED_PREFERENCES = "AudioCacheService";
    private static final String NOT_FOUND_PREF = "notfound_";
    /**
     * The same ID is used for startForeground and for progress updates, so each progress notify
     * replaces the foreground notification instead of adding another.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = R.id.audio_download_notification;

    /**
     * Capacity argument passed to every AudioCacheMap this service creates, so maps made here all
     * start with the same setting.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Forwards each delete result from an AudioCacheMap as a DELETED broadcast on success, or as
     * an ERROR broadcast naming the key and the file path on failure. It is assigned to every map
     * this service creates or adopts.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public void onDelete(final String key, final String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run before onCreate, so deleteListener is already set here; onCreate
     * replaces this map only when it is null or the shared EMPTY instance, then attaches the
     * status listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Static registry of cache maps by file name, shared by every service instance and kept after
     * onDestroy. It is created lazily as a ConcurrentHashMap, which allows access from several
     * threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Optional in-process callback that statusNotifier calls after broadcasting a status change;
     * it is skipped when null.
     */
    private StatusListener listener;
    android.support.v4.content.LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save being waited on, or "" when none; saver results for other names are
     * ignored.
     */
    private String savingName;
    /**
     * Name of the load being waited on, or "" when none; it also stops loadCache from starting a
     * second load of the same name.
     */
    private String loadingName;
    /**
     * Empty means no cache is selected; registerCacheMap ignores empty names, so saveCurrentCache
     * then does nothing.
     */
    private String currentCacheName = "";
    /**
     * Load requested to run after the current save ends; it is read and cleared when a save
     * finishes and cleared again when that name loads.
     */
    private String queuedLoadName = "";
    /**
     * Both stamps are System.currentTimeMillis values; hasChangesSinceSave compares them.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Null or empty names are ignored. A null map removes the entry, so registerCacheMap("a",
     * null) unregisters "a", and the map is created on the first valid name.
     */
    public static void registerCacheMap(final String name, final AudioCacheMap cacheMap) {
        if (name != null && name.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(name, cacheMap);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name is
     * not in the registry.
     */
    public static AudioCacheMap findCacheMap(final String name) {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(name);
            }
        }
        return result;
    }

    /**
     * Reads the flag written by markNotFound; it defaults to false, so names never marked, and
     * null or empty names, count as present.
     */
    private static boolean isNotFound(final Context context, final String name) {
        boolean notFound = false;
        if (name != null && name.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_PREF + name, false);
            }
        }
        return notFound;
    }

    /**
     * apply() queues the write, so the call returns before the flag reaches disk. Nothing in this
     * class clears the flag afterwards.
     */
    private static void markNotFound(final Context context, final String name) {
        if (name != null && name.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREF + name, true);
                    editor.apply();
                }
            }
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads the service is held in the foreground for. Each
     * showForegroundNotification call, or an untracked DOWNLOADING key, adds one, and each ending
     * tracked download takes one away.
     */
    private int activeTasks;

    /**
     * Keys whose download this service is waiting on; null instead of an empty set, which isQueued
     * and trackDownload both allow for.
     */
    private Set<String> pendingDownloads;

    /**
     * The count is raised before entering the foreground, so every call must be matched by exactly
     * one decrement when that download ends, or the service never leaves the foreground.
     */
    private void showForegroundNotification(final Notification notification) {
        ++this.activeTasks;
        startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Attached to each map as its status listener. Every status change stamps lastChangeTime, so
     * any item update marks the cache as needing a save, even one made by downloads for other
     * caches whose keys exist here.
     */
    private final StatusListener statusNotifier = new StatusListener() {
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Both steps use currentCacheName, so with no cache selected neither registers nor saves
     * anything.
     */
    private void saveCurrentCache() {
        //Register the current cache under its name
        AudioCacheService.registerCacheMap(this.currentCacheName, this.cacheMap);

        //Save current cache, if a name is set
        this.saveCacheFile(this.currentCacheName);
    }

    /**
     * Skips null or empty names and a repeat request for the name already saving. A different name
     * replaces savingName, after which results for the earlier save are ignored by the saver
     * receiver.
     */
    private void startSaving(final String cacheName, final AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            //Only if cache is not already saving
            if (cacheMap != null && !cacheName.equals(this.savingName)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The saver intent carries only the file name, so the map is registered under that
                // name just before the saver is started.
                AudioCacheService.registerCacheMap(cacheName, cacheMap);
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", cacheName);
                this.savingName = cacheName;
                // The saver is started as a foreground service through ContextCompat, while loads
                // below use plain startService.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given, which may differ from
     * currentCacheName when called from onStartCommand with an explicit FILENAME.
     */
    private void saveCacheFile(final String fileName) {
        this.startSaving(fileName, this.cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading; the result arrives
     * later at AudioCacheLoaderReceiver, which matches it against loadingName and
     * currentCacheName.
     */
    final void loadCache(final String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            //Only if cache is not already loading
            if (!cacheName.equals(this.loadingName)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", cacheName);
                this.loadingName = cacheName;
                startService(intent);

                //Clear queued load request, if set
                if (cacheName.equals(this.queuedLoadName)) {
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Makes the named cache current. If the registry has no map for it, an empty placeholder map
     * becomes current at once and a load is started; otherwise the registered map is adopted,
     * optionally absorbing the map that was current.
     */
    private void selectCache(final String cacheName, final boolean mergeRequired) {
        AudioCacheMap newCacheMap = AudioCacheService.findCacheMap(cacheName);
        if (newCacheMap == null) {
            //Create new cache
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), AudioCacheService.this.deleteListener);
            this.cacheMap.statusListener = AudioCacheService.this.statusNotifier;
            // The placeholder is registered under the name before loading. If the loader registers
            // its result under the same name, the LOADED branch finds it and merges this
            // placeholder into it.
            AudioCacheService.registerCacheMap(cacheName, AudioCacheService.this.cacheMap);
            this.loadCache(cacheName);
        } else {
            //Assign listeners to new cache map
            newCacheMap.deleteListener = AudioCacheService.this.deleteListener;
            newCacheMap.statusListener = AudioCacheService.this.statusNotifier;

            // mergeRequired false is used by setCurrentCache right after saving the old cache, so
            // its items are not copied into the newly selected one.
            if (mergeRequired && this.cacheMap != null && newCacheMap != this.cacheMap) {
                //Merge status of cache items
                newCacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newCacheMap;
        }

        //Assign current cache name
        this.currentCacheName = cacheName;
    }

    /**
     * Saves only when a change was stamped after the last successful save; used when the last
     * download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasChangesSinceSave()) {
            this.saveCurrentCache();
        }
    }

    /**
     * Null-safe on both the set and the key, so it is false for a null key and whenever no
     * downloads are tracked.
     */
    final boolean isQueued(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * The ArraySet keeps one entry per key, so tracking the same key twice does not add a second
     * entry.
     */
    private void trackDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Example: lastChangeTime 1500 and lastSaveTime 1200 give true; if both are 0, which is how
     * the fields start, it gives false.
     */
    private boolean hasChangesSinceSave() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Built once and reused, so text and progress set on it stay for later builds; requestDownload
     * resets the text to "" for each new download. The channel id matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Sent instead of starting a download when the item is already on disk; it carries the same
     * FROM_URI and TO_PATH extras as DOWNLOADED, so one receiver can read both.
     */
    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", uri);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH", path);
        // All events go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used both for downloads finished in the current cache and for those recorded in another
     * cache through AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", uri);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for normal loads, and for merges with the merged file's name rather than the current
     * one.
     */
    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Used by deleteListener and by deleteCache's completion callback; the key goes in FROM_URI
     * and the removed file in TO_PATH.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", key);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers can tell them apart by the
     * ERROR_MESSAGE extra, which broadcastError leaves out.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILE", key);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when no item or message applies, such as failed loads or saves; FILE is set to ""
     * rather than omitted.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the enum constant's name(), so a receiver can get the status back with
     * CacheStatus.valueOf.
     */
    private void broadcastStatusChange(final String key, final CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.STATUS", status.name());
        intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILE", key);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * These four setters forward to the current map and are no-ops once onDestroy has set it to
     * null; changes reach broadcasts through the map's status listener.
     */
    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    public final void setItemDownloaded(final String key, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key, downloaded);
        }
    }

    public final void setItemProgress(final String key, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress, status);
        }
    }

    /**
     * Returns true when the key is already queued, already on disk, or a download was started;
     * false for a null or empty key, no current map, or when NetworkPolicy.isValid() refuses.
     * Example: a second request for a key still in pendingDownloads returns true without starting
     * another download.
     */
    public final boolean requestDownload(final String key, final boolean overwriteExisting, final boolean autoPlay, final PendingIntent playIntent) {
        boolean result;
        if (isQueued(key)) {
            result = true;
        } else {
            result = false;
            if (this.cacheMap != null && key != null && key.length() > 0) {
                boolean downloaded = false;
                // The downloaded flag alone is not enough: the file must still exist. A flagged
                // item whose file is gone falls through and is downloaded again.
                if (!overwriteExisting && this.cacheMap.isDownloaded(key)) {
                    final String path = cacheMap.getPath(key);
                    final File file = new File(path);
                    downloaded = file.exists();
                    if (downloaded) {
                        // An item already on disk is set to READY and announced, and the method
                        // returns at once without touching the foreground count.
                        this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        this.broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                if (!downloaded) {
                    if (NetworkPolicy.isValid()) {
                        if (this.cacheMap != null && key != null && key.length() > 0) {
                            this.cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                            //Get the path to the destination file
                            final File cacheDir = new File(this.cacheMap.getDirectory());
                            // The mkdirs result is not checked; it returns false when the
                            // directory already exists, which is the common case.
                            cacheDir.mkdirs();
                            final String toPath = cacheMap.newPath(key);
                            // The new path is stored before the intent is built, so TO_PATH below
                            // reads back the same path from the map.
                            cacheMap.setPath(key, toPath);

                            //Run our file download task
                            final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", key);
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH", this.cacheMap.getPath(key));
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.ACCEPT_HEADER", "audio/*");
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", autoPlay);
                            // The cache name travels with the download and comes back in every
                            // downloader broadcast, so FileDownloaderReceiver can tell whether a
                            // result belongs to the cache that is current when it arrives.
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.TIMESTAMP", System.currentTimeMillis());
                            //Add autoplay intent data to intent
                            if (playIntent != null) {
                                intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT", playIntent);
                            }
                            intent.putExtra("id.pritafen.lagudiananicoffline.extra.OVERWRITE", false);

                            //Tell the downloader we don't accept specific MIME types
                            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            // Tells the downloader to reject text/html responses, which keeps HTML
                            // pages from being stored as audio.
                            intent.putStringArrayListExtra("id.pritafen.lagudiananicoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                            // Only a download that is started enters the foreground and counts a task.
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                            startService(intent);

                            trackDownload(key);

                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shorthand for a download that keeps an existing file, does not autoplay and has no play
     * intent.
     */
    public final boolean download(final String key) {
        return this.requestDownload(key, false, false, null);
    }

    /**
     * Only items whose status is QUEUED or DOWNLOADING get a CANCEL intent. The foreground count
     * and pendingDownloads change only later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            final CacheItem.CacheStatus status = this.cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent intent = new Intent("id.pritafen.lagudiananicoffline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", key);
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("id.pritafen.lagudiananicoffline.extra.AUDIO_CACHE_FILENAME", this.currentCacheName);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded and the network policy allows it, before
     * the asynchronous delete has finished. The real outcome arrives as a DELETED or ERROR
     * broadcast. An empty stored path also returns true without changing the item.
     */
    public final boolean deleteCache(final String key) {
        boolean result = false;
        if (this.cacheMap != null && key != null && key.length() > 0) {

            if (NetworkPolicy.isValid()) {
                if (this.cacheMap.isDownloaded(key)) {
                    final String path = this.cacheMap.getPath(key);
                    if (path != null && path.length() > 0) {
                        final File f = new File(path);
                        if (f.exists()) {
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                // On success the item is marked not downloaded with status READY,
                                // so a later requestDownload starts a fresh download instead of
                                // reporting ALREADY_IN_CACHE.
                                public void onComplete(boolean success) {
                                    if (success) {
                                        AudioCacheService.this.cacheMap.setDownloaded(key, false);
                                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A file that is already missing is handled at once, with the same
                            // flag and status reset as a successful delete but without a DELETED
                            // broadcast.
                            this.cacheMap.setDownloaded(key, false);
                            this.cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }

        }

        return result;
    }

    /**
     * These getters read the current map and return fixed defaults once it is null: an empty
     * CacheItem, false, or "".
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.has(key);
        } else {
            return false;
        }
    }

    public final boolean isDownloaded(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final String getCacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    public final String getCacheFileName(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    public final String getCachePath(final String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * fileName must be non-null, since its length is read first. Names marked not found and the
     * current cache's name are skipped, and the outcome arrives at AudioCacheLoaderReceiver with
     * the merge flag set.
     */
    public final void mergeCache(final String fileName) {
        //Load another cache file to merge it into the current cache and delete it
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(this.currentCacheName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
            intent.putExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * fileName must be non-null. Examples: selecting "b" while "b" is current does nothing. With
     * "a" current, "a" is saved and "b" selected without merging. With no name set, "b" is
     * selected and the unnamed map is merged into it.
     */
    public final void setCurrentCache(final String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentCacheName)) {
                    //If already current, do nothing
                    return;
                } else if (this.currentCacheName != null && this.currentCacheName.length() > 0) {
                    //Store existing cache before selecting new one.
                    saveCurrentCache();
                } else {
                    selectCache(fileName, true);
                    return;
                }
            }

            // Reached after saving a named cache, and also when the map is null after onDestroy,
            // in which case nothing is merged.
            selectCache(fileName, false);
        }
    }

    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the shared static directory for cache maps, creates the notification channel on Android
     * O and later, prepares the current map and registers four local receivers. Each receiver is
     * registered only while its field is null.
     */
    public void onCreate() {
        super.onCreate();

        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // AudioCacheMap.directory is static, so every map reads the same audio_cache folder under
        // the app's private files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance with no badge, lights or vibration, and is hidden on
            // the lock screen, so progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map left null or equal to the shared EMPTY instance is replaced with a fresh one, so
        // the status listener below is never attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), AudioCacheService.this.deleteListener);
        }
        //Assign listeners to new cache map
        this.cacheMap.statusListener = statusNotifier;

        //Register for FileDownloader notifications
        if (this.downloaderReceiver == null) {
            final IntentFilter messageFilter = new IntentFilter("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.DOWNLOADED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.DOWNLOADING");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.PROGRESS");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.CANCELLED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, messageFilter);
            }
        }
        //Register for AudioCacheSaver notifications
        if (this.saverReceiver == null) {
            final IntentFilter messageFilter = new IntentFilter("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.SAVED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.CANCELLED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, messageFilter);
                // Names are reset when the receivers are registered, so results from a previous
                // instance's save or load are not mistaken for ones this instance is waiting on.
                this.savingName = "";
            }
        }
        //Register for AudioCacheLoader notifications
        if (this.loaderReceiver == null) {
            final IntentFilter messageFilter = new IntentFilter("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.LOADED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.CANCELLED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, messageFilter);
                this.loadingName = "";
            }
        }
        //Register for AudioCacheUpdater notifications
        if (this.updaterReceiver == null) {
            final IntentFilter messageFilter = new IntentFilter("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.SAVED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.CANCELLED");
            messageFilter.addAction("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, messageFilter);
            }
        }
    }

    /**
     * intent and its action must be non-null, since the action is compared with equals. START and
     * SET_ITEM only make sure the service is running; START_NOT_STICKY means the system does not
     * restart it with a null intent after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.START")) {
            //Nothing to do
        } else if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name; if both are empty,
            // startSaving ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                fileName = this.currentCacheName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true and lastChangeTime not after lastSaveTime,
            // nothing is saved; without the extra the save always starts.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                this.saveCacheFile(fileName);
            }
        } else if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentCacheName != null && this.currentCacheName.length() > 0) {
                fileName = this.currentCacheName;
            }

            this.loadCache(fileName);
        } else if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.SET_ITEM")) {
            //Nothing to do
        } else if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT");
            // Routes through requestDownload, so started intents get the same queued,
            // already-on-disk and network-policy handling as bound calls.
            this.requestDownload(from, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("id.pritafen.lagudiananicoffline.AudioCache.action.DELETE")) {
            final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
            this.deleteCache(key);
        }
        return START_NOT_STICKY;
    }

    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks Android to call onRebind, rather than onBind, when clients bind again.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches the map after it is set to
     * null below. The pending save runs while cacheMap is still set, because startSaving needs it.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }

        if (this.updaterReceiver != null) {
            broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // startSaving registers the map under its name, so after destruction the registry still
        // holds it and a new instance can find it with findCacheMap.
        this.saveIfChanged();

        if (this.cacheMap != null) {
            //Detach listeners from the cache map
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied when it was sent for the cache that
     * is current now, or when the current map already has the key, for example an item shared
     * between caches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME it was given, so a download started
            // before the current cache was switched no longer counts as current here.
            final boolean isCurrentCache = fileName != null && fileName.equals(AudioCacheService.this.currentCacheName);

            if ("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.has(key)) {
                        final String path = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH");
                        //Set status to downloading
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads started elsewhere also become tracked here, and counted like
                        // the requested ones, since their end takes a task away.
                        if (!AudioCacheService.this.isQueued(key)) {
                            // A download this service did not request, such as one started for
                            // another cache, is counted and tracked here. Its end broadcast then
                            // finds it queued and gives the task back.
                            ++AudioCacheService.this.activeTasks;
                        }
                        AudioCacheService.this.trackDownload(key);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI", key);
                        downloadingIntent.putExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH", path);
                        AudioCacheService.this.broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A plain if rather than else-if; since the two actions differ, at most one of these
            // branches runs per broadcast.
            if ("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.has(key)) {
                        final String path = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(key, true);
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        //Play the track if an AUTOPLAY_INTENT was attached
                        if (intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY", false)) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("id.pritafen.lagudiananicoffline.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    //Nothing we can do if the intent cannot be executed
                                }
                            }
                        }

                        //If we are processing a foreground request, decrement our ref count
                        boolean needsRefCountUpdate = isCurrentCache || isQueued(key);

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if (needsRefCountUpdate) {
                            //Decrement the foreground task count, leaving the foreground when none remain
                            --AudioCacheService.this.activeTasks;
                            if (AudioCacheService.this.activeTasks <= 0) {
                                AudioCacheService.this.activeTasks = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also held the key, so a download for another
                    // cache is both applied here and forwarded to AudioCacheUpdater. All original
                    // extras are copied, so autoplay data comes back with the update result.
                    if (!isCurrentCache) {
                        //The download belongs to another cache: let AudioCacheUpdater record it there
                        final String path = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    final Intent updateIntent = new Intent("id.pritafen.lagudiananicoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("id.pritafen.lagudiananicoffline.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updateIntent.putExtra("id.pritafen.lagudiananicoffline.extra.KEY", key);
                                    updateIntent.putExtra("id.pritafen.lagudiananicoffline.extra.PATH", path);
                                    // The updater reports back through AudioCacheUpdaterReceiver,
                                    // which may send autoplay and DOWNLOADED a second time for the
                                    // same key.
                                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.has(key)) {
                        // Both counts default to 0 when missing, and are cast to int for the
                        // notification's progress bar.
                        final long progress = intent.getLongExtra("id.pritafen.lagudiananicoffline.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("id.pritafen.lagudiananicoffline.extra.TOTAL_BYTES", 0);

                        final String path = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.TO_PATH");
                        //Show only the file name part of the destination path
                        final String displayName;
                        if (path != null) {
                            // Takes the text after the last slash, or after the last backslash
                            // when there is none. Example: "/x/audio_cache/song.mp3" shows
                            // "song.mp3", and a path with no separator is shown whole.
                            int start = path.lastIndexOf('/');
                            if (start < 0) {
                                start = path.lastIndexOf('\\');
                            }
                            if (start >= 0) {
                                displayName = path.substring(start + 1);
                            } else {
                                displayName = path;
                            }
                        } else {
                            displayName = "";
                        }

                        final Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Reusing the foreground notification ID updates the existing download
                        // notification in place instead of posting a new one.
                        AudioCacheService.this.notificationManager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.has(key)) {
                        // The status changes, and is broadcast through the map's listener, even
                        // when no task is held for the key.
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Unlike the DOWNLOADED branch, the key is removed from pendingDownloads
                        // only when a task is given back.
                        final boolean needsRefCountUpdate = isCurrentCache || isQueued(key);
                        if (needsRefCountUpdate) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            --AudioCacheService.this.activeTasks;
                            if (AudioCacheService.this.activeTasks <= 0) {
                                AudioCacheService.this.activeTasks = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("id.pritafen.lagudiananicoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.has(key)) {
                        AudioCacheService.this.cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                        final String errorMessage = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded with the key;
                        // otherwise the generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("id.pritafen.lagudiananicoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("id.pritafen.lagudiananicoffline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("id.pritafen.lagudiananicoffline.extra.FILE", key);
                            AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        final boolean needsRefCountUpdate = isCurrentCache || isQueued(key);
                        if (needsRefCountUpdate) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }

                            // This is the same countdown as in the other end branches: when the
                            // last task ends, the cache is saved if it changed and the download
                            // notification is removed.
                            --AudioCacheService.this.activeTasks;
                            if (AudioCacheService.this.activeTasks <= 0) {
                                AudioCacheService.this.activeTasks = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
