/*
 * Tagged holder: kind tells whether value is a Matcher or an ActivityWebviewBinding. The input
 * passed to the matcher constructor is not stored, and groupValues starts null.
 */
package unnamed;

import java.util.regex.Matcher;

/**
 * A regex match over its input (kind 0; groupValues is filled lazily by the caller), or a request
 * built from a binding (EventQueue, kind 7).
 */
public final class Response {
    public final int kind;
    public final Object value;
    public Object groupValues;

    public Response(Matcher matcher, CharSequence input) {
        this.kind = 0;
        this.value = matcher;
    }

    public Response(int kind, ActivityWebviewBinding binding) {
        this.kind = kind;
        this.value = binding;
    }
}
