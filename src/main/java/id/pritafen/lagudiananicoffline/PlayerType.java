/*
 * A one-value enum; STREAM is the only player type there is to ask for.
 */
package id.pritafen.lagudiananicoffline;

/**
 * The kinds of player the screens can ask for. Tracks are played by AudioService as streams.
 */
public enum PlayerType {
    STREAM
}
