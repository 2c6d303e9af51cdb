// Stand-in for the DSBridge library (wendu.dsbridge); no registry serves it. Written from its callers.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page side is the host: callFromPage("namespace.method", jsonArg, onReply) invokes the
 * @JavascriptInterface method (Object, CompletionHandler) of the object registered under the namespace.
 */
public class DWebView extends WebView {
    private final Map<String, Object> objects = new HashMap<>();

    public DWebView(Context context) {
        super(context);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace, object);
    }

    /**
     * Invokes the method on the calling thread, async (Object, CompletionHandler) or sync (Object); the argument is a JSONObject for a JSON object, else the
     * parsed raw value (null for null/absent). Each reply reaches onReply as String.valueOf(value) on the main thread.
     */
    public void callFromPage(String method, String jsonArg, final ValueCallback<String> onReply) {
        try {
            invoke(method, jsonArg, onReply);
        } catch (Exception e) {
            // A missing namespace or method throws here. In DSBridge the page call instead gets an
            // error result and a log message.
            throw new IllegalStateException(method, e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    private void invoke(String method, String jsonArg, final ValueCallback<String> onReply) throws Exception {
        int dot = method.lastIndexOf('.');
        Object target = objects.get(method.substring(0, dot));
        if (target == null) {
            throw new NoSuchMethodException("no object under namespace: " + method);
        }
        Object arg = jsonArg == null ? null : new JSONTokener(jsonArg).nextValue();
        arg = arg == JSONObject.NULL ? null : arg;
        final Handler main = new Handler(Looper.getMainLooper());
        Method m;
        try {
            m = target.getClass().getMethod(method.substring(dot + 1), Object.class, CompletionHandler.class);
        } catch (NoSuchMethodException asyncMissing) {
            // A synchronous method (Object) answers with its return value.
            m = target.getClass().getMethod(method.substring(dot + 1), Object.class);
        }
        if (!m.isAnnotationPresent(JavascriptInterface.class)) {
            throw new NoSuchMethodException("not a @JavascriptInterface method: " + method);
        }
        if (m.getParameterCount() == 1) {
            final String reply = String.valueOf(m.invoke(target, arg));
            main.post(() -> onReply.onReceiveValue(reply));
            return;
        }
        m.invoke(target, arg, new CompletionHandler<Object>() {
            public void complete(Object retValue) {
                final String reply = String.valueOf(retValue);
                main.post(() -> onReply.onReceiveValue(reply));
            }

            public void complete() {
                complete(null);
            }

            // This stub answers setProgressData the same way as complete. In DSBridge,
            // setProgressData passes the value without finishing the call, and complete finishes
            // it.
            public void setProgressData(Object value) {
                complete(value);
            }
        });
    }
}
