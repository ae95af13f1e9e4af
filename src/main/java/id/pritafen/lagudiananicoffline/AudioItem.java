/*
 * Holds the data of one track and passes it between screens and the service as a Parcelable.
 * trackType decides how the track is played and what the screens offer for it. The uri alone
 * decides whether two items are the same track.
 */
package id.pritafen.lagudiananicoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset file name, the file's URL or the stream's URL; it
 * is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    /**
     * FILE unless set otherwise; reading from a Parcel leaves it null when it was null at writing.
     */
    public TrackType trackType = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item with no uri, which is the same as no real track.
     */
    public static AudioItem empty() {
        // Every field is null apart from trackType, which is FILE. Two empty items count as the
        // same track.
        return new AudioItem();
    }

    /** Only remote files can be downloaded for offline play. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /** The uri is a file under the app's assets. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Remote files and streams have a URL worth sharing; bundled assets have none. */
    public boolean hasShareUrl() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // Only the uri is compared: items with the same uri and different titles are the same
        // track, and two null uris match.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /**
     * Two missing items are the same; a missing item is never the same as a present one.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // Written by enum name, so reordering TrackType's constants does not change what a parcel
        // holds.
        out.writeString(trackType == null ? null : trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType constant.
            item.trackType = (type == null ? null : TrackType.valueOf(type));
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
