/*
 * Fills the activity's track fields for one item once its track info arrives, then replaces the
 * progress dialog with the track info dialog.
 */
package id.pritafen.lagudiananicoffline;

/**
 * Track info callback for one AudioItem. Title and description always come from the item. Artist,
 * album and year come from the track info when present.
 */
final class Audio540011_TrackInfoCallback implements TrackInfoCallback {
    final Audio540011 activity;
    final AudioItem item;

    Audio540011_TrackInfoCallback(Audio540011 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown below.
        this.activity.removeDialog(Audio540011.TRACK_INFO_PROGRESS_DIALOG);
        this.activity.resetTrackInfo();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }

        // The shoutcast field is always cleared for these items.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // Runs only after every field has been set, so the views read the new values.
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.stopLoadingIndicator();
        this.activity.showDialog(Audio540011.TRACK_INFO_DIALOG);
    }
}
