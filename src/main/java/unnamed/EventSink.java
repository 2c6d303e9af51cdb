/*
 * Callback interface that takes events one at a time through addEvent.
 */
package unnamed;

public interface EventSink {
    void addEvent(Event event);
}
