/*
 * Serves only as a parameter type; its private constructor leaves null as the only argument anyone
 * can pass.
 */
package unnamed;

/** Marks the synthetic constructors; never instantiated, always passed as null. */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
