/*
 * Sums the received and sent byte counters from TrafficStats for all interfaces and for mobile,
 * and takes Wi-Fi as the rest.
 */
package quasanix.security.utils;

import android.net.TrafficStats;

/**
 * 开机以来的流量 (字节), 不支持时为 0
 */
public class TrafficUtils {

    public static long getTotalTrafficBytes() {
        return sum(TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes());
    }

    public static long getMobileTrafficBytes() {
        return sum(TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes());
    }

    public static long getWiFiTrafficBytes() {
        // Clamped at zero: if total is unsupported (so 0) while mobile reports 2000, the raw
        // difference would be -2000.
        return Math.max(0, getTotalTrafficBytes() - getMobileTrafficBytes());
    }

    private static long sum(long rx, long tx) {
        return Math.max(0, rx) + Math.max(0, tx);
    }
}
