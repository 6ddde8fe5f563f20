package com.fx.fish.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Works around Android issue 5497: in a full-screen or translucent-status window `adjustResize`
 * does not shrink the content when the soft keyboard opens, so views at the bottom end up under
 * it. While the keyboard is up this sets the height of the activity's content view to the part of
 * the window that stays visible, and restores the original height when the keyboard goes. The
 * keyboard counts as shown when it covers more than a quarter of the window.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    /** Told once each time the soft keyboard opens or closes. */
    interface InputListener {
        fun show()
        fun hide()
    }

    private val content: FrameLayout = activity.findViewById(android.R.id.content)
    private var child: View? = null
    /**
     * The content child's own layout height, put back when the keyboard closes and by unRegister.
     */
    private var originalHeight = 0
    /**
     * The last usable height acted on; 0 makes the next layout pass act again.
     */
    private var usableHeightPrevious = 0
    private var keyboardShown = false
    private var listener: InputListener? = null
    /**
     * Kept in a field so unRegister removes this same instance.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { possiblyResizeChildOfContent() }

    init {
        // Runs after each layout of the window, which is how the keyboard opening or closing is
        // noticed.
        content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /** Sets the one listener told about the keyboard; a later call replaces it. */
    fun registerListner(listener: InputListener?) {
        this.listener = listener
    }

    /**
     * Drops the listener and stops watching the layout, giving the content view back its own
     * height. Call it when the screen that asked for the workaround goes away.
     */
    fun unRegister() {
        listener = null
        val observer = content.viewTreeObserver
        // Removing from an observer that is no longer alive throws, hence the check.
        if (observer.isAlive) {
            observer.removeOnGlobalLayoutListener(layoutListener)
        }
        child?.let {
            it.layoutParams.height = originalHeight
            it.requestLayout()
        }
        child = null
    }

    private fun possiblyResizeChildOfContent() {
        val child = content.getChildAt(0) ?: return
        if (this.child !== child) {
            // First pass, or the activity set a new content view: remember its own height.
            this.child = child
            originalHeight = child.layoutParams.height
            usableHeightPrevious = 0
        }
        val frame = Rect()
        child.getWindowVisibleDisplayFrame(frame)
        val location = IntArray(2)
        content.getLocationOnScreen(location)
        // The visible frame is in screen coordinates, so the room left for the content is from
        // its top down to the bottom of the frame.
        val usableHeightNow = frame.bottom - location[1]
        // An unchanged height means there is nothing to do. Without this check, the requestLayout
        // below would start another layout pass and run this again.
        if (usableHeightNow <= 0 || usableHeightNow == usableHeightPrevious) {
            return
        }
        usableHeightPrevious = usableHeightNow
        val rootHeight = child.rootView.height
        // Example: root 1920, frame.bottom 1100 leaves 820 below the frame; 820 > 480, so the
        // keyboard counts as shown. A 126-pixel navigation bar alone stays under a quarter.
        val shown = rootHeight - frame.bottom > rootHeight / 4
        child.layoutParams.height = if (shown) usableHeightNow else originalHeight
        child.requestLayout()
        // The listener hears only changes, not every layout.
        if (shown != keyboardShown) {
            keyboardShown = shown
            if (shown) listener?.show() else listener?.hide()
        }
    }

    companion object {
        /** Starts the workaround on [activity]'s content view and returns it for the listener. */
        @JvmStatic
        fun assistActivity(activity: Activity): AndroidBug5497Workaround = AndroidBug5497Workaround(activity)
    }
}
