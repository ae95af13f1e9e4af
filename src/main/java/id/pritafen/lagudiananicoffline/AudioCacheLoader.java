/*
 * Turns a saved cache file back into a live map: the worker thread reads and registers the map,
 * then a local broadcast reports how it went. IntentService handles queued requests one at a time
 * on its single worker thread, so two loads never overlap.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the AudioCacheMap saved in FILENAME in the app's files folder, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE echoed. The file is left in place; the service deletes merged files.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "id.pritafen.lagudiananicoffline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver.write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // reports as FILE_NOT_FOUND. The ObjectInputStream constructor reads the stream header at
        // once.
        final ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            // Closes the file on every path, including after a failed read.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("id.pritafen.lagudiananicoffline.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            // Reached only when both the read and the registration succeed.
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the last part of the action; for example, a successful load sends
        // BROADCAST followed by LOADED.
        final Intent broadcast = new Intent(BROADCAST + result);
        // A receiver's filter must include the default category to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("id.pritafen.lagudiananicoffline.extra.FILENAME", fileName);
        broadcast.putExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("id.pritafen.lagudiananicoffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
