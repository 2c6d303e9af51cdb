/*
 * Keeps every event passed to addEvent in an in-memory ArrayList with no locking, and builds a
 * Response from the constant 7 and an ActivityWebviewBinding wrapping the given request.
 */
package unnamed;

import java.util.ArrayList;

public class EventQueue implements EventSink {
    public final Host host;
    public final ArrayList<Event> items = new ArrayList<>();

    public EventQueue(Host host) {
        this.host = host;
    }

    @Override
    public final void addEvent(Event event) {
        this.items.add(event);
    }

    public Response buildRequest(Request request) {
        return new Response(7, new ActivityWebviewBinding(request));
    }
}
