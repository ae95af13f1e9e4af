/*
 * Subclasses implement read, which runs on the AsyncTask's background thread. doInBackground turns
 * any exception into a null result and a stored message, and onPostExecute on the main thread
 * sends a non-null result or that message to the callback.
 */
package id.pritafen.lagudiananicoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads one track's info in the background and hands it to a UrlTrackInfoTask.Callback: the
 * result to onTrackInfoResult, a failure's message to onTrackInfoError, and a cancel to cancel().
 * Each subclass reads from its own kind of source.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, PlaylistResult> {
    private final UrlTrackInfoTask.Callback callback;
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private String error;

    TrackInfoTask(UrlTrackInfoTask.Callback callback) {
        this.callback = callback;
    }

    /**
     * Reads the info of the source. Throws when nothing can be read.
     */
    abstract PlaylistResult read(P source) throws IOException;

    @Override
    protected PlaylistResult doInBackground(P... sources) {
        try {
            // Only the first source is read; with no source the out-of-bounds exception is caught
            // below and reported as an error.
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into "null", so onTrackInfoError always gets a
            // non-null string.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // With a null callback the task still runs but reports nothing.
        if (callback != null) {
            if (result != null) {
                callback.onTrackInfoResult(result);
            } else {
                callback.onTrackInfoError(error);
            }
        }
    }

    @Override
    protected void onCancelled(PlaylistResult result) {
        if (callback != null) {
            callback.cancel();
        }
    }

    /**
     * A track's own file has no stream status: the empty result, once the retriever has read its
     * metadata (a playable track reports at least its duration).
     */
    static PlaylistResult readMetadata(MediaMetadataRetriever retriever) throws IOException {
        if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            throw new IOException("No metadata");
        }
        return PlaylistResult.empty();
    }
}
