/*
 * Answers with a fixed value: the context is never read, and every caller gets STREAM.
 */
package id.pritafen.lagudiananicoffline;

import android.content.Context;

/**
 * Player settings that the screens read when they start.
 */
public class PodcastPreferences {
    /**
     * The player that plays the tracks. AudioService is the only player, so this is STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
