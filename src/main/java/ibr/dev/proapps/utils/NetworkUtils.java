package ibr.dev.proapps.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import ibr.dev.proapps.AppShell;

/**
 * Every answer comes from the capabilities the system reports for the active network, so no call
 * blocks or touches the network and all of them are safe on the main thread.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Null when there is no active network.
     */
    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    /**
     * True when the active network is meant to reach the internet, whatever its transport.
     */
    public static boolean isConnected(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * True when the active network runs over Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Stricter than isConnected: the system must also have validated that the active network
     * really reaches the internet (no captive portal, no dead link).
     */
    public static boolean isOnline() {
        NetworkCapabilities capabilities = capabilities(AppShell.getContext());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * True when the active network goes through a VPN.
     */
    public static boolean isVPN() {
        NetworkCapabilities capabilities = capabilities(AppShell.getContext());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
