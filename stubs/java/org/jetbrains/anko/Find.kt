// Stand-in for Anko 0.10.8 (anko-commons; not served by Maven Central): only the members this app calls, written from its callers.
package org.jetbrains.anko

import android.view.View

/** findViewById cast to T; throws when there is no receiver or no such view. */
inline fun <reified T : View> View?.find(id: Int): T = this!!.findViewById<View>(id) as T
