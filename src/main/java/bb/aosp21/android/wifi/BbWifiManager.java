/*
 * Static pass-throughs to WifiManager methods, each taking the manager as its first argument and
 * returning its result unchanged. The class holds no state and its private constructor keeps it
 * from being instantiated, so calls can come in any order.
 */
package bb.aosp21.android.wifi;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class BbWifiManager {

    private BbWifiManager() {
    }

    /**
     * Passes a null listener, so the caller gets no callback reporting whether the connect
     * succeeded.
     */
    public static void connect(WifiManager wifimgr, WifiConfiguration config) {
        wifimgr.connect(config, null);
    }

    /**
     * Same as the configuration overload but selects an already saved network by its id.
     */
    public static void connect(WifiManager wifimgr, int networkid) {
        wifimgr.connect(networkid, null);
    }

    public static void setFrequencyBand(WifiManager wifimgr, int band, boolean persist) {
        wifimgr.setFrequencyBand(band, persist);
    }

    public static int getFrequencyBand(WifiManager wifimgr) {
        return wifimgr.getFrequencyBand();
    }

    public static boolean setWifiApConfiguration(WifiManager wifimgr, WifiConfiguration config) {
        return wifimgr.setWifiApConfiguration(config);
    }

    public static WifiConfiguration getWifiApConfiguration(WifiManager wifimgr) {
        return wifimgr.getWifiApConfiguration();
    }

    /**
     * The config and the enabled flag go through in that order, and the manager's boolean result
     * is returned without checking.
     */
    public static boolean setWifiApEnabled(WifiManager wifimgr, WifiConfiguration config, boolean enabled) {
        return wifimgr.setWifiApEnabled(config, enabled);
    }

    public static boolean isWifiApEnabled(WifiManager wifimgr) {
        return wifimgr.isWifiApEnabled();
    }

    public static void setCountryCode(WifiManager wifimgr, String country, boolean persist) {
        wifimgr.setCountryCode(country, persist);
    }

    public static DhcpInfo getDhcpInfo(WifiManager wifimgr) {
        return wifimgr.getDhcpInfo();
    }

    public static boolean startWifi(WifiManager wifimgr) {
        return wifimgr.startWifi();
    }

    public static boolean stopWifi(WifiManager wifimgr) {
        return wifimgr.stopWifi();
    }

	public static final String getConfigFile(WifiManager wifimgr) {
		return wifimgr.getConfigFile();
    }

    public static void enableVerboseLogging(WifiManager wifimgr, int verbose) {
        wifimgr.enableVerboseLogging(verbose);
    }

	/**
	 * Also passes a null listener, so removal of the network is not reported back.
	 */
	public static void forget(WifiManager wifimgr, int netId) {
		wifimgr.forget(netId, null);
	}
}
