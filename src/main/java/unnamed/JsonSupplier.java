/*
 * Callback interface for one bridge operation; invoke returns the reply object.
 */
package unnamed;

/**
 * One bridge operation, giving the reply object.
 */
public interface JsonSupplier {
    Object invoke();
}
