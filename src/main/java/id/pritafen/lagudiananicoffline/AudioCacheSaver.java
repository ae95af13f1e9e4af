/*
 * Saves a live cache map to disk on a worker thread. Each request enters the foreground in
 * onStartCommand, before IntentService queues it. onHandleIntent then looks up the map by file
 * name, writes it and reports the result. A request for a name with no registered map writes
 * nothing.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to that file in the
 * app's files folder, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground
 * service, so it shows a notification on the "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Not AudioCacheService's id, whose notification would go when this service leaves the
     * foreground.
     */
    private static final int NOTIFICATION_ID = 5400112;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Enters the foreground, as a service started with startForegroundService must.
     */
    static void startForeground(Service service) {
        // Before Android O no foreground is required, so nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_cache" channel is not created here, so it must already exist.
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setShowWhen(false)
                    .build());
        }
    }

    /**
     * Writes the map in the form AudioCacheLoader.read reads.
     */
    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name.
        final ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            // Serializing calls AudioCacheMap.writeObject, which holds the map's lock for the
            // whole write.
            out.writeObject(cacheMap);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is handled, so the foreground
        // is entered in time.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        // Stays ERROR when no map is registered or the write fails.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, fileName, cacheMap);
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }
        // The action ends in the result; for example, a successful save sends a broadcast whose
        // action ends in SAVED.
        final Intent broadcast = new Intent("id.pritafen.lagudiananicoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
