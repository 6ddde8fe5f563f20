// Stand-in for ESP-Touch 0.3.7.2 (not served by Maven Central): only the members this app calls, written from its callers.
package com.espressif.iot.esptouch;

/** Outcome of one ESP-Touch run. */
public interface IEsptouchResult {
    /** Whether a device was configured. */
    boolean isSuc();

    /** The configured device's BSSID (hex, no colons); null when not successful. */
    String getBssid();

    /** Whether the run was stopped by IEsptouchTask.interrupt(). */
    boolean isCancelled();
}
