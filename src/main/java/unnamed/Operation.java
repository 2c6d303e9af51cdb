/*
 * Callback interface for one file operation; invoke returns the reply.
 */
package unnamed;

/**
 * One offlineFile operation, giving the reply object.
 */
public interface Operation {
    Object invoke();
}
