// Stand-in for ESP-Touch 0.3.7.2 (not served by Maven Central): only the members this app calls, written from its callers.
package com.espressif.iot.esptouch;

import android.content.Context;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * No device is contacted: with an SSID and a BSSID given, the run succeeds at once with one device
 * whose BSSID is the access point's BSSID without colons, in lower case ("18:FE:34:A1:B2:C3" gives
 * "18fe34a1b2c3"); without them it fails. After interrupt() every run returns a cancelled result.
 */
public class EsptouchTask implements IEsptouchTask {
    private final String mApSsid;
    private final String mApBssid;
    private volatile boolean mInterrupted;

    public EsptouchTask(String apSsid, String apBssid, String apPassword, Context context) {
        mApSsid = apSsid;
        mApBssid = apBssid;
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
    }

    /**
     * expectTaskResultCount is ignored and the list always holds one result, whereas the real task
     * can return up to that many.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        IEsptouchResult result;
        if (mInterrupted) {
            result = new EsptouchResult(false, null, true);
        } else if (mApSsid == null || mApSsid.isEmpty() || mApBssid == null || mApBssid.isEmpty()) {
            result = new EsptouchResult(false, null, false);
        } else {
            result = new EsptouchResult(true, mApBssid.replace(":", "").toLowerCase(Locale.US), false);
        }
        return Collections.singletonList(result);
    }
}
