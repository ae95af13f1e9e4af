/*
 * Maps a screen's track_types entry to one of four track kinds, matching case-insensitively and
 * falling back to FILE, and tells live streams apart from the rest.
 */
package id.pritafen.lagudiananicoffline;

/**
 * What a track is, from its entry in a screen's track_types array: a bundled asset, a remote
 * file, a live stream, or a remote .m3u whose entries become tracks when the list is expanded.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /**
     * Reads a track_types entry ("asset", "file", "stream", "playlist"); anything else is a file.
     */
    public static TrackType fromString(String value) {
        // The literal is the receiver of equalsIgnoreCase, so a null value fails every test and
        // comes back as FILE instead of throwing.
        if ("asset".equalsIgnoreCase(value)) {
            return ASSET;
        } else if ("stream".equalsIgnoreCase(value)) {
            return STREAM;
        } else if ("playlist".equalsIgnoreCase(value)) {
            return PLAYLIST;
        }
        return FILE;
    }
}
