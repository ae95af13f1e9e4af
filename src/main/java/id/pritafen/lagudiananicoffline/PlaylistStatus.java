/*
 * Values are stored and broadcast by name, so renaming a constant breaks saved preferences and
 * received broadcasts.
 */
package id.pritafen.lagudiananicoffline;

/**
 * The state of a playlist manager's last job, stored by name in its preferences and sent by name
 * in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING,
    CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, SAVED, ERROR_EXPANDING
}
