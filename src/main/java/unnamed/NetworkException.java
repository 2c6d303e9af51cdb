/*
 * A checked exception type with no fields or messages of its own.
 */
package unnamed;

public class NetworkException extends Exception {
}
