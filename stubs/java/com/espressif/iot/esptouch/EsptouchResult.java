// Stand-in for ESP-Touch 0.3.7.2 (not served by Maven Central): only the members this app calls, written from its callers.
package com.espressif.iot.esptouch;

/** A plain result value. */
public class EsptouchResult implements IEsptouchResult {
    private final boolean mSuc;
    private final String mBssid;
    private final boolean mCancelled;

    public EsptouchResult(boolean isSuc, String bssid, boolean isCancelled) {
        mSuc = isSuc;
        mBssid = bssid;
        mCancelled = isCancelled;
    }

    @Override public boolean isSuc() { return mSuc; }

    @Override public String getBssid() { return mBssid; }

    @Override public boolean isCancelled() { return mCancelled; }

    @Override public String toString() {
        return "EsptouchResult{suc=" + mSuc + ", bssid=" + mBssid + ", cancelled=" + mCancelled + "}";
    }
}
