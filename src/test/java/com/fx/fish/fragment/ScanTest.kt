/*
 * Tests for the repair tab's web view and the scan screen behind it. The repair tab loads a page
 * whose URL carries the user's id, and it loads nothing when logged out. The scan test brings up
 * the preview surface by hand, takes the camera from CameraManager, then feeds an empty frame and
 * repeatedly a generated QR frame until an activity start is queued. handleDecode is also called
 * directly, to show which scanned links open and how the uid parameter is joined to them.
 */
package com.fx.fish.fragment

import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.camera.CameraManager
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.TestServer
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.fragment
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.utils.LoginManager
import com.fx.fish.waitFor
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    @Before
    fun server() {
        TestServer.backend
    }

    /**
     * Child 4 of the tab layout holds RepairFragment.
     */
    private fun openRepairTab(): View {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(4).click()
        return main.supportFragmentManager.fragments.first { it is RepairFragment }.view!!
    }

    /** An NV21 preview frame whose Y plane shows a QR code of [text] in the middle, on white. */
    private fun qrFrame(text: String, width: Int, height: Int): ByteArray {
        // ZXing returns a BitMatrix of at least 240×240 in which true marks a dark module.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // An NV21 frame is a width×height Y plane followed by half-resolution interleaved VU
        // bytes, so its size is width*height*3/2. The Y bytes are set to -1 (255, white) and the
        // chroma bytes to -128 (128, no colour).
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // This centres the code: a 240-wide code in a 640×480 frame starts at left 200, top 120.
        val left = (width - code.width) / 2
        val top = (height - code.height) / 2
        for (y in 0 until code.height) for (x in 0 until code.width) {
            // Dark modules set the Y byte to 0, which is black.
            if (code[x, y]) frame[(top + y) * width + left + x] = 0
        }
        return frame
    }

    @Test
    fun warrantyTabShowsTheUsersCard() {
        val user = loggedInUser()
        val page = openRepairTab().findViewById<WebView>(R.id.repair_webview)
        // With a user logged in, the warranty page URL gets a uid query parameter holding that
        // user's id.
        assertEquals("https://repair.example/care.aspx?uid=${user.userId}", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun loggedOutWarrantyTabLoadsNoPage() {
        App.loginManager.logout()
        // After logout the tab's web view has never loaded a URL.
        assertNull(shadowOf(openRepairTab().findViewById<WebView>(R.id.repair_webview)).lastLoadedUrl)
    }

    @Test
    fun scannedLinkOpensInTheWebViewWithTheUserId() {
        // ScanFragment reads the user through a new LoginManager, on this test's Application;
        // App.loginManager may still hold an earlier test's one.
        val user = loggedInUser().also { LoginManager().saveUserInfo(it) }
        openRepairTab().findViewById<View>(R.id.navRightText).click()
        val scan = startNext() as AppFragmentActivity
        assertEquals("扫一扫", scan.findViewById<TextView>(R.id.navTitle).text.toString())
        // Robolectric's fake surface never appears by itself, so surfaceCreated is called on every
        // registered callback to let the scan screen take the camera.
        val holder = shadowOf(scan.findViewById<SurfaceView>(R.id.preview_view)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }

        // The camera is read by reflection from CameraManager's field named camera, and its
        // preview size sets the frame sizes.
        val camera = ReflectionHelpers.getField<Camera>(CameraManager.get(), "camera")
        val size = camera.parameters.previewSize
        // A frame without a code first: the scanner keeps taking the frames that follow.
        shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        val frame = qrFrame("http://shop.example/card?sn=88", size.width, size.height)
        // The frame is fed on every pass until a started activity is queued.
        // peekNextStartedActivity leaves it in the queue for startNext to take.
        waitFor {
            shadowOf(camera).invokePreviewCallback(frame)
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
        }
        val web = (startNext() as AppFragmentActivity).fragment<BaseWebViewFragment>().view as WebView
        // The scanned link already has a query, so the uid is joined with "&".
        assertEquals("http://shop.example/card?sn=88&uid=${user.userId}", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun onlyTheAppsOwnLinksOpenAndTheUserIdIsAddedAsAParameter() {
        val user = loggedInUser().also { LoginManager().saveUserInfo(it) }
        val scan = openInHost<ScanFragment>().fragment<ScanFragment>()
        // A link from a different host starts no activity.
        scan.handleDecode(Result("http://other.example/card?sn=88", null, null, null), null)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        scan.handleDecode(Result("https://repair.example/care.aspx", null, null, null), null)
        val web = (startNext() as AppFragmentActivity).fragment<BaseWebViewFragment>().view as WebView
        // This link has no query, so the uid is added with "?".
        assertEquals("https://repair.example/care.aspx?uid=${user.userId}", shadowOf(web).lastLoadedUrl)
    }
}
