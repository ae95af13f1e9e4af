/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent checks the
 * AudioItem extra, then setSound picks the public folder from the type, builds the media store
 * row, copies the stream from openTrack into the new file, and registers the copy and makes it the
 * default. Any IOException or RuntimeException in that chain is caught in onHandleIntent and
 * becomes the ERROR broadcast, so callers only need to listen locally for the two result actions.
 */
package id.pritafen.lagudiananicoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. It copies the track
 * (a bundled asset, a downloaded file or a remote file) into the public Ringtones, Notifications
 * or Alarms folder, adds the copy to the media store as a sound of that type, makes it the
 * default sound of the type, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "id.pritafen.lagudiananicoffline.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Exactly one of these two actions is broadcast for each handled intent, even when the intent
     * or its item is missing.
     */
    private static final String ACTION_RINGTONE_SET = "id.pritafen.lagudiananicoffline.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "id.pritafen.lagudiananicoffline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent yields no item, so the work is skipped and the ERROR broadcast goes out.
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        boolean set = false;
        // An item with a null or empty URI has nothing to copy, so it is reported as an error
        // without touching storage.
        if (item != null && item.uri != null && item.uri.length() > 0) {
            try {
                // A missing type extra defaults to TYPE_RINGTONE.
                setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent only matches filters
        // that contain all of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // The type decides both the public folder and which IS_ flag is set below; any other type,
        // such as TYPE_ALL, is rejected before anything is opened or written.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // The name is the URI's last path segment, e.g. "music/track.mp3" gives "track.mp3". A URI
        // with no path segment gives null and falls back to the title, and String.valueOf turns a
        // null title into "null".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            fileName = String.valueOf(item.title);
        }
        ContentValues values = new ContentValues();
        // Prefers the item's title and uses the file name only when the title is null or empty.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // The type is looked up from the name's extension, e.g. "track.mp3" gives "mp3" and then
        // "audio/mpeg". A name with no known extension leaves MIME_TYPE out of the row.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, matching the folder chosen above, and IS_MUSIC
        // is set false so the copy is marked as not music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // The source is opened before the target is created, so a track that cannot be opened
        // leaves nothing in the public folder or the media store.
        InputStream in = openTrack(item, folder);
        try {
            OutputStream out;
            // From Android 10 (Q) the row is inserted first and the file is written through its
            // content URI. Earlier versions write the file directly and insert the row afterwards,
            // with its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder and opens it for writing.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // Stops here when the folder neither exists nor can be made, rather than failing
                // later at the FileOutputStream.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // An existing file of the same name in the folder is overwritten.
                File file = new File(dir, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
            }
            // out can only be null on the Q path, when insert or openOutputStream gave nothing.
            if (out == null) {
                throw new IOException("Not added to the media store: " + fileName);
            }
            // The inner finally closes the output even when a read or write fails, and the outer
            // one always closes the source.
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // uri is still null only on the pre-Q path, where the row is inserted after the file has
        // been fully written and closed.
        if (uri == null) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("Not added to the media store: " + fileName);
        }
        // The new URI becomes the default for the chosen type only after the copy and its media
        // store row both exist.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * A bundled asset is read from the playlist's folder in the assets, a downloaded track from
     * its file in the cache, any other track from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the asset path is folder/uri, e.g. folder "pop" and uri "a.mp3" open
            // "pop/a.mp3"; a null or empty folder opens the uri at the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // The cache map is found by its file name, and when there is none the track is fetched
        // over the network.
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any reply other than 200 drops the connection and throws, which onHandleIntent reports
        // as ERROR.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + code);
        }
        // setSound closes this stream once the copy ends.
        return connection.getInputStream();
    }
}
