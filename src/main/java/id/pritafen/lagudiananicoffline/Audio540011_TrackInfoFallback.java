/*
 * Shows the track info dialog for one item without any fetched info, using only the item's own
 * title and description.
 */
package id.pritafen.lagudiananicoffline;

/**
 * Fallback that shows the item with only its title and description, all other track fields blank.
 * It ends the same way as Audio540011_TrackInfoCallback.
 */
final class Audio540011_TrackInfoFallback implements Runnable {
    final Audio540011 activity;
    final AudioItem item;

    Audio540011_TrackInfoFallback(Audio540011 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio540011.TRACK_INFO_PROGRESS_DIALOG);
        this.activity.resetTrackInfo();
        // The loading indicator stops before the fields are set here, earlier than in
        // Audio540011_TrackInfoCallback; the end state is the same.
        this.activity.stopLoadingIndicator();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The views are refreshed only once every field has its value.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio540011.TRACK_INFO_DIALOG);
    }
}
