/*
 * Opens a MediaMetadataRetriever on a URL and turns its metadata into a PlaylistResult through the
 * readMetadata it inherits from TrackInfoTask. The retriever is released on every path. Results
 * and errors go to the Callback passed to the constructor.
 */
package id.pritafen.lagudiananicoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote audio file, given its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    /**
     * What a track info task reports. The calls may arrive on any thread.
     */
    public interface Callback {
        void onTrackInfoResult(PlaylistResult result);

        void onTrackInfoError(String error);

        void cancel();
    }

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    PlaylistResult read(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means no extra request headers are sent with the fetch.
            retriever.setDataSource(url, new HashMap<String, String>());
            return readMetadata(retriever);
        } finally {
            // Runs even when setDataSource or readMetadata throws, so a failed URL never leaves a
            // native retriever open.
            retriever.release();
        }
    }
}
