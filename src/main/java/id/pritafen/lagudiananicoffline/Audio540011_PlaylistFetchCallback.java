/*
 * Keeps the activity and one item together, so that when the fetch ends Audio540011.showTrackInfo
 * receives both of them.
 */
package id.pritafen.lagudiananicoffline;

/**
 * Callback for a playlist fetch tied to one AudioItem, passing the result to the activity together
 * with that item.
 */
final class Audio540011_PlaylistFetchCallback implements PlaylistFetcher.Callback {
    final Audio540011 activity;
    final AudioItem item;

    Audio540011_PlaylistFetchCallback(Audio540011 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult) {
        this.activity.showTrackInfo(this.item, playlistResult);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // The URL is recorded only for status codes -3 and -1. All other codes are ignored.
        if (statusCode == -3 || statusCode == -1) {
            // Only the latest matching URL is kept; a later status with a matching code overwrites
            // it.
            this.activity.lastFetchedUrl = url;
        }

    }
}
