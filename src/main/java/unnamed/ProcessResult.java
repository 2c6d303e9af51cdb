/*
 * Status code plus an optional value filled in after construction.
 */
package unnamed;

/**
 * code 0 with value on success; TaskCallable gives -3 for a failure.
 */
public final class ProcessResult {
    public final int code;
    public Object value;

    public ProcessResult(int code) {
        this.code = code;
    }
}
