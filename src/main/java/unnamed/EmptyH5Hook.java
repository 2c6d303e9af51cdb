/*
 * Final implementation of H5Hook that declares no members of its own.
 */
package unnamed;

public final class EmptyH5Hook implements H5Hook {
}
