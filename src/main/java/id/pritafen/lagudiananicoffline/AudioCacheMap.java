/*
 * Keeps per-track download state in an insertion-ordered map, so the first entry is always the
 * earliest one added. Writers go through obtain, which creates missing items and applies the size
 * limit. Readers use getItem, which never adds anything and returns an empty item for an unknown
 * key, so any URI can be queried without growing the map.
 */
package id.pritafen.lagudiananicoffline;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: a CacheItem per track URI, oldest first. It is saved whole by
 * AudioCacheSaver and read back by AudioCacheLoader; the listeners are not saved. When more than
 * maxSize items are held, the oldest is dropped and its file deleted, which deleteListener hears.
 * Every method is synchronized, since the screens' sync tasks and the saver use a map off the main
 * thread.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * With maxSize 0, each newly added item is itself the oldest and is dropped at once, so EMPTY
     * stays empty whatever is set on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded files, set by AudioCacheService when it is created.
     */
    static volatile String directory = "";

    /**
     * Transient, so a map read back from a file has no listeners; the null checks before each call
     * cover that case.
     */
    transient DeleteListener deleteListener;
    transient StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the key's item, adding a new one (and dropping the oldest past maxSize) if missing.
     */
    private CacheItem obtain(String key) {
        // Not synchronized itself: every caller is a synchronized method, so the map's lock is
        // already held.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            final Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            // One item is dropped per insert. For example, with maxSize 2 and keys a and b held,
            // adding c drops a.
            if (items.size() > maxSize && oldest.hasNext()) {
                final Map.Entry<String, CacheItem> entry = oldest.next();
                oldest.remove();
                final String path = entry.getValue().path;
                // A file is deleted only for an item that is marked downloaded and has a path; any
                // other item just leaves the map.
                if (entry.getValue().downloaded && path != null) {
                    final boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        // success is false when File.delete could not remove the file.
                        deleteListener.onDelete(entry.getKey(), path, deleted);
                    }
                }
            }
        }
        return item;
    }

    public synchronized boolean has(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() and is not added, so reading never drops
        // anything.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        // The listener hears every call, even when the status is unchanged.
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Sets the item's path and, from its last part, its fileName.
     */
    public synchronized void setPath(String key, String path) {
        final CacheItem item = obtain(key);
        item.path = path;
        // For example, a path ending in /a_song.wav gives the fileName a_song.wav. A null path
        // clears both fields.
        item.fileName = path != null ? new File(path).getName() : null;
    }

    /**
     * A path in getDirectory() for the key's file, named after the URI's last part with the URI's
     * hash in front, e.g. "1a2b3c4d_song1.wav".
     */
    public String newPath(String key) {
        // Drops any query or fragment, then everything up to the last slash, then turns other
        // characters into underscores. For example, a key ending in dir/song 1.mp3?x=1 gives
        // song_1.mp3.
        final String last = key.replaceFirst("[?#].*$", "").replaceFirst("^.*/", "").replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty last part, as for a key ending in a slash, becomes audio. The hash prefix makes
        // same-named files from different URIs unlikely to clash.
        final String name = String.format("%08x_%s", key.hashCode(), last.length() > 0 ? last : "audio");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * Takes every item of other; where both maps hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // other's items are copied while holding only other's lock and added under this map's
            // lock afterwards, so the two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes round obtain, so a merge drops no old items and calls no listener. Keys
            // already present keep their place in the order.
            items.putAll(copy);
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Synchronized so that the map is written out in one consistent state while other threads
        // may be changing it.
        out.defaultWriteObject();
    }
}
