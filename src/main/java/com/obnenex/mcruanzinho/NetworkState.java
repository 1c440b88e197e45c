package com.obnenex.mcruanzinho;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The offline cache's gates, decided from what the process itself can see (it has no Context).
 */
public final class NetworkState {
    /**
     * Some network interface is up, is not the loopback, and has an address that is not link-local.
     */
    public static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (!address.isLinkLocalAddress())
                            return true;
                    }
                }
            }
        }
        catch (SocketException ignored) {

        }
        return false;
    }

    /**
     * The cache's storage (external storage) is mounted.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads may run now (no mobile-data policy exists: online is enough).
     */
    public static boolean isDownloadAllowed() {
        return isOnline();
    }
}
