/*
 * Implementers receive the item's key together with its new CacheItem status.
 */
package id.pritafen.lagudiananicoffline;

/**
 * Told by an AudioCacheMap each time an item's status is set.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
