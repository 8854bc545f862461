/*
 * Static pass-throughs, each taking a WifiManager as its first argument and calling the matching
 * method on it for connecting, forgetting, band and access-point settings, country code, DHCP info
 * and Wi-Fi start and stop. Results come back unchanged, and no state is kept between calls.
 */
package bb.aosp19.android.wifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class BbWifiManager {

    private BbWifiManager() {

    }

    /**
     * {@link WifiManager#connect}
     */
    public static void connect(final WifiManager wifimgr, final WifiConfiguration config) {
        // Passes null as the second argument, so this wrapper gives the caller no completion
        // callback, and success or failure is not reported back.
        wifimgr.connect(config, null);
    }

    /**
     * {@link WifiManager#connect}
     */
    public static void connect(final WifiManager wifimgr, final int networkid) {
        // Same as the config overload, but picks an already saved network by its id, again with a
        // null second argument.
        wifimgr.connect(networkid, null);
    }

    /**
     * {@link WifiManager#setFrequencyBand}
     */
    public static void setFrequencyBand(WifiManager wifimgr, int band, boolean persist) {
        // The persist flag is passed on as given; whether the band setting lasts is decided inside
        // WifiManager.
        wifimgr.setFrequencyBand(band, persist);
    }

    /**
     * {@link WifiManager#getFrequencyBand}
     */
    public static int getFrequencyBand(WifiManager wifimgr) {
        return wifimgr.getFrequencyBand();
    }

    /**
     * {@link WifiManager#setWifiApConfiguration}
     */
    public static boolean setWifiApConfiguration(WifiManager wifimgr, WifiConfiguration config) {
        return wifimgr.setWifiApConfiguration(config);
    }

    /**
     * {@link WifiManager#getWifiApConfiguration}
     */
    public static WifiConfiguration getWifiApConfiguration(WifiManager wifimgr) {
        return wifimgr.getWifiApConfiguration();
    }

    /**
     * {@link WifiManager#setWifiApEnabled}
     */
    public static boolean setWifiApEnabled(WifiManager wifimgr, WifiConfiguration config, boolean enabled) {
        // The config and the enabled flag go through together, and WifiManager's boolean result is
        // returned as is.
        return wifimgr.setWifiApEnabled(config, enabled);
    }

    /**
     * {@link WifiManager#isWifiApEnabled}
     */
    public static boolean isWifiApEnabled(WifiManager wifimgr) {
        return wifimgr.isWifiApEnabled();
    }

    /**
     * {@link WifiManager#setCountryCode}
     */
    public static void setCountryCode(WifiManager wifimgr, String country, boolean persist) {
        wifimgr.setCountryCode(country, persist);
    }

    /**
     * {@link WifiManager#getDhcpInfo}
     */
    public static DhcpInfo getDhcpInfo(WifiManager wifimgr) {
        return wifimgr.getDhcpInfo();
    }

    /**
     * {@link WifiManager#startWifi}
     */
    public static boolean startWifi(WifiManager wifimgr) {
        return wifimgr.startWifi();
    }

    /**
     * {@link WifiManager#stopWifi}
     */
    public static boolean stopWifi(WifiManager wifimgr) {
        return wifimgr.stopWifi();
    }

    /**
     * {@link WifiManager#getConfigFile}
     */
    public static final String getConfigFile(WifiManager wifimgr) {
        return wifimgr.getConfigFile();
    }

    /**
     * {@link WifiManager#forget}
     */
    public static void forget(WifiManager wifimgr, int netId) {
        // netId names a saved network; null is passed as the second argument, as in connect.
        wifimgr.forget(netId, null);
    }
}
