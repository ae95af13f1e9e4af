/*
 * Feeds an asset's audio to a MediaMetadataRetriever and hands the retriever to TrackInfoTask's
 * shared readMetadata step.
 */
package id.pritafen.lagudiananicoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file bundled in the assets, given its open descriptor, which it
 * closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(UrlTrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    PlaylistResult read(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's own bytes within the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readMetadata(retriever);
        } finally {
            // Runs even when setDataSource throws, so the retriever and the descriptor are always
            // freed.
            retriever.release();
            afd.close();
        }
    }
}
