package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Small helpers: a float clamp and a one-element immutable list.
 */
public final class CollectionUtils {

    /** coerceIn: value kept within [min, max]. */
    public static float clamp(float value, float min, float max) {
        // For example, clamp(5, 0, 3) gives 3, clamp(-1, 0, 3) gives 0, and clamp(2, 0, 3) gives
        // 2.
        return value < min ? min : (value > max ? max : value);
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }
}
