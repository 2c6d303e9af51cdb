/*
 * Connectivity callback that sends availability, loss and capability changes to one monitor.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Forwards every connectivity change to the monitor, which re-reads the online state. */
public final class NetworkStatusCallback extends ConnectivityManager.NetworkCallback {
    public final NetworkStatusMonitor monitor;

    public NetworkStatusCallback(NetworkStatusMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onAvailable(Network network) {
        // All three events do the same thing: re-read the whole online state rather than judge the
        // one network. For example, losing Wi-Fi while mobile data is still active still reports
        // online.
        this.monitor.dispatchStatus();
    }

    @Override
    public void onLost(Network network) {
        this.monitor.dispatchStatus();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        this.monitor.dispatchStatus();
    }
}
