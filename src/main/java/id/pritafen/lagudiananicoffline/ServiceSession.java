package id.pritafen.lagudiananicoffline;

/**
 * Marks a service that a screen holds a session with, such as AudioCacheService.
 */
public interface ServiceSession {
}
