/*
 * Clamps an int into [min, max], e.g. coerceIn(12, 0, 10) gives 10.
 */
package unnamed;

public final class RangeUtils {
    public static int coerceIn(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
