/*
 * A deferred operation whose single method produces the reply object when it is run.
 */
package unnamed;

/**
 * One flocIndex operation, giving the reply object.
 */
public interface BodyTask<T> {
    T invoke();
}
