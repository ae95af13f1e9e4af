/*
 * Plain data holder whose public fields a parser fills in directly, while the getter keeps callers
 * from ever seeing a null title.
 */
package id.pritafen.lagudiananicoffline;

/**
 * The status of a live stream as its server reports it: the song playing, whether the stream is
 * online, its listener counts and its bitrate. The one shared empty() instance means "no stream
 * information"; callers compare it by identity.
 */
public class PlaylistResult {
    /**
     * Made once when the class loads, and empty() always returns this same object, so writing its
     * public fields would change it for every caller.
     */
    private static final PlaylistResult EMPTY = new PlaylistResult();

    /** 0 means offline, any other value online. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Stays null until a parser sets it, so read it through getSongTitle.
     */
    public String songTitle;

    /**
     * Never null: a result without a song title gives "".
     */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    public static PlaylistResult empty() {
        return EMPTY;
    }
}
