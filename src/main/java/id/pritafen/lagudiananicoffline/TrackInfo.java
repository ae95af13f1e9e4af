/*
 * Plain holder: each tag stays null until something sets it.
 */
package id.pritafen.lagudiananicoffline;

/**
 * The tags read from a track's metadata.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
