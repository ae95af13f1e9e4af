/*
 * Constant answers to the download checks: every method returns a fixed literal, so callers always
 * take the same branch.
 */
package id.pritafen.lagudiananicoffline;

/**
 * The app's download settings. isValid: the cache may download and delete files; allowDownload:
 * downloaded files are kept in use, the screens check them on disk; isWifiOnly: downloads left
 * queued are started again by the screens' sync task. There is no settings screen, so they are
 * fixed: downloads on any network.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    public static boolean isValid() {
        return true;
    }

    public static boolean allowDownload() {
        return true;
    }

    public static boolean isWifiOnly() {
        return false;
    }
}
