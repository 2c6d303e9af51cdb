// Stand-in for the DSBridge library (wendu.dsbridge); no registry serves it. Written from its callers.
package wendu.dsbridge;

/** Answers one page call: complete hands the value back to the page. */
public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
