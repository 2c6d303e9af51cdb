package unnamed;

/** Marks the synthetic defaults constructor; never instantiated, always passed as null. */
public final class DefaultConstructorMarker {
    private DefaultConstructorMarker() {
    }
}
