/*
 * Marks a finished download as done in a named cache without that cache having to be current. A
 * map read from the file or newly created is not registered, so in those cases only the file holds
 * the change.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache other than the current one: in the map registered
 * under AUDIO_CACHE_FILENAME, else the one in that file (a new one when there is none), KEY is
 * marked downloaded at PATH, and the map is saved. It broadcasts SAVED with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "id.pritafen.lagudiananicoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !"id.pritafen.lagudiananicoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means a new map of the default size, with no delete listener.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // setPath runs first and may drop the oldest item, deleting its file, when the map is
            // full.
            cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Saved even when the map is the registered one, so that the file matches it.
            AudioCacheSaver.write(this, fileName, cacheMap);
            result = "SAVED";
        } catch (IOException ignored) {
        }
        final Intent broadcast = new Intent("id.pritafen.lagudiananicoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request onto the broadcast, so receivers get KEY,
        // PATH and the autoplay extras back whatever the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
