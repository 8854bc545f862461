/*
 * Static setters that store CA and client certificate aliases on a WifiEnterpriseConfig passed in;
 * the object is changed in place and nothing is returned.
 */
package bb.aosp19.android.wifi;

import android.net.wifi.WifiEnterpriseConfig;

public class BbWifiEnterpriseConfig {

    private BbWifiEnterpriseConfig() {

    }

    public static void setCaCertificateAlias(final WifiEnterpriseConfig wifiEnterpriseConfig, final String alias) {
        wifiEnterpriseConfig.setCaCertificateAlias(alias);
    }

    public static void setClientCertificateAlias(final WifiEnterpriseConfig wifiEnterpriseConfig, final String alias) {
        wifiEnterpriseConfig.setClientCertificateAlias(alias);
    }
}
