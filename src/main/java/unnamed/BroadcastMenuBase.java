/*
 * Two overloaded fields carry different objects depending on the constructor used.
 * receiverOrContext holds a Source, a Context or a CallbackReceiver, and hostOrCache holds a
 * SourceWrapper, a HostActivity or a SimpleArrayMap cache. registerReceiver and unregisterReceiver
 * assume the HostActivity constructor, and wrapMenuItem assumes the Context one.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

public abstract class BroadcastMenuBase {
    public Object receiverOrContext;

    public Object hostOrCache;

    public BroadcastMenuBase(Source source) {
        this.receiverOrContext = source;
        hostOrCache = new SourceWrapper(source);
    }

    public BroadcastMenuBase(Context context) {
        this.receiverOrContext = context;
    }

    public BroadcastMenuBase(HostActivity activity) {
        this.hostOrCache = activity;
    }

    public abstract String getTag() throws ConfigException, NetworkException;

    public abstract int getPriority();

    public abstract IntentFilter createIntentFilter();

    public abstract void refreshState();

    /**
     * An IllegalArgumentException from the application is swallowed, and the field is nulled, so
     * repeated calls do nothing.
     */
    public void unregisterReceiver() {
        CallbackReceiver receiver = (CallbackReceiver) receiverOrContext;
        if (receiver != null) {
            try {
                ((HostActivity) hostOrCache).application.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
            }
            receiverOrContext = null;
        }
    }

    public void registerReceiver() {
        // Unregistering first keeps a single registration across repeated calls; a filter with no
        // actions returns here, leaving the receiver unregistered.
        unregisterReceiver();
        IntentFilter filter = createIntentFilter();
        // 无 ACTION 过滤时直接返回
        if(filter.countActions() == 0) {
            return;
        }
        if(receiverOrContext == null) {
            // The receiver is created lazily and reused on later registrations.
            receiverOrContext = new CallbackReceiver(0, this);
        }
        ((HostActivity) hostOrCache).application.registerReceiver((CallbackReceiver) receiverOrContext, filter);
    }

    public MenuItem wrapMenuItem(MenuItem item) {
        if (item instanceof SupportMenuItem) {
            SupportMenuItem supportItem = (SupportMenuItem) item;
            if (hostOrCache == null) {
                hostOrCache = new SimpleArrayMap(0);
            }
            // Each SupportMenuItem maps to one cached wrapper, so wrapping the same item twice
            // returns the same object; other items come back unwrapped.
            MenuItem result = (MenuItem) ((SimpleArrayMap) hostOrCache).get(supportItem);
            if (result == null) {
                result = new MenuItemWrapperICS((Context) receiverOrContext, supportItem);
                ((SimpleArrayMap) hostOrCache).put(supportItem, result);
            }
            return result;
        }
        return item;
    }
}
