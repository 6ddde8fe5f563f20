// Stand-in for ESP-Touch 0.3.7.2 (not served by Maven Central): only the members this app calls, written from its callers.
package com.espressif.iot.esptouch;

import java.util.List;

/** Sends the Wi-Fi credentials to devices waiting for ESP-Touch configuration. */
public interface IEsptouchTask {
    /** Stops the task: a running or later executeForResults returns a cancelled result. */
    void interrupt();

    /** Blocks until expectTaskResultCount devices answered or the task ends; never an empty list. */
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
