// Stand-in for EspWifiAdminSimple from the ESP-Touch 0.3.7.2 demo app (not served by Maven Central): only the members this app calls, written from its callers.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Reads the connected Wi-Fi from WifiManager; null when Wi-Fi is off or not connected (no BSSID, or an unknown SSID). */
public class EspWifiAdminSimple {
    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    private WifiInfo connectedWifiInfo() {
        WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) return null;
        WifiInfo info = wifi.getConnectionInfo();
        if (info == null || info.getBSSID() == null) return null;
        return info;
    }

    /** The SSID without the quotes Android puts around it. */
    public String getWifiConnectedSsid() {
        WifiInfo info = connectedWifiInfo();
        if (info == null || info.getSSID() == null) return null;
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
        return "<unknown ssid>".equals(ssid) ? null : ssid;
    }

    public String getWifiConnectedBssid() {
        WifiInfo info = connectedWifiInfo();
        return info == null ? null : info.getBSSID();
    }

    /** The SSID as sent to the device; the demo only changes non-ASCII names, which are passed through here. */
    public String getWifiConnectedSsidAscii(String ssid) {
        return ssid;
    }
}
