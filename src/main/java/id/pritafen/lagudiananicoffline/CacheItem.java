/*
 * A plain serializable record of one track's cache state, with public fields that callers read and
 * set directly; status starts at NONE and progress at 0.
 */
package id.pritafen.lagudiananicoffline;

import java.io.Serializable;

/**
 * What the cache knows about one track, keyed by its URI in an AudioCacheMap: whether its file
 * is downloaded, where the file is, the playback progress and the last status.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so a stored item still deserializes after the class is rebuilt, as long as its fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The names are sent as the STATUS extra of AudioCache's STATUS_CHANGE broadcast.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public String fileName;
    public String path;
    public int progress;
    public CacheStatus status = CacheStatus.NONE;

    /**
     * A new item that belongs to no map, for keys the cache does not know.
     */
    public static CacheItem empty() {
        // Returns a new object on every call, so a caller that changes it affects no other item.
        return new CacheItem();
    }
}
