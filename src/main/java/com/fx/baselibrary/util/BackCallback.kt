package com.fx.baselibrary.util

/** A fragment that handles Back itself; true means it was consumed. */
interface BackCallback {
    /**
     * BaseActivity asks only visible fragments; false passes Back on.
     */
    fun onBackPressed(): Boolean
}
