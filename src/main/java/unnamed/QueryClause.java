/*
 * Immutable pair of two untyped values; callers decide what first and second mean and cast them
 * when reading.
 */
package unnamed;

/** A pair: a SQL selection and its args, a map entry, or base64 text and its MIME type. */
public final class QueryClause {
    public final Object first;
    public final Object second;

    public QueryClause(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
