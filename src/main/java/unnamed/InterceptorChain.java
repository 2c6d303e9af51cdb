/*
 * Holds the ordered PathHandler list as an Object; the constructor stores the given list itself,
 * not a copy.
 */
package unnamed;

import java.util.ArrayList;

/** The PathHandlers H5WebViewClient tries in order; handlers is an ArrayList of PathHandler. */
public final class InterceptorChain {
    public final Object handlers;

    public InterceptorChain(ArrayList<PathHandler> handlers) {
        this.handlers = handlers;
    }
}
