/*
 * Single-method callback type; each implementation decides what release frees.
 */
package unnamed;

/**
 * Holds a resource for the length of a task; ActionRunnable kind 0 releases it when the task ends.
 */
public interface ResourceHolder {
    void release();
}
