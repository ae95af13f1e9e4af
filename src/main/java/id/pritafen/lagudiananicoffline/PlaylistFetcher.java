/*
 * Groups the callback interface for a stream status fetch, and cannot be instantiated because its
 * only constructor is private.
 */
package id.pritafen.lagudiananicoffline;

/**
 * Holds the callback of a stream status fetch.
 */
public final class PlaylistFetcher {
    /**
     * onResult receives the fetched status. onStatus reports the fetched URL with a status code;
     * -1 and -3 mark a URL whose status page could not be read.
     */
    public interface Callback {
        void onResult(PlaylistResult result);

        void onStatus(String url, int statusCode);
    }

    private PlaylistFetcher() {
    }
}
