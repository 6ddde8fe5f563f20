/*
 * Robolectric tests for several secondary screens, checked through what their host activities
 * show. The message-settings test starts from the user-centre tab and clicks through to a new
 * AppFragmentActivity, then reopens the screen to show that a toggled switch is kept. The other
 * tests open a fragment straight into a host and read its views, replay the chart's drawing onto a
 * recording Canvas, or step the paused main looper until Picasso delivers or fails an image load.
 */
package com.fx.fish.fragment

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.fish.R
import com.fx.fish.TestServer
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.fragment
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.waitFor
import com.fx.fish.widget.AppSwitchPreference
import com.github.mikephil.charting.charts.BarChart
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * The property is read only for the effect of reading it, and its value is thrown away, so
     * this runs before any screen in the test makes a request.
     */
    @Before
    fun server() {
        TestServer.backend
    }

    /**
     * Every screen here sits in the same AppFragmentActivity, so the title-bar text is what tells
     * which screen a host is showing.
     */
    private val AppFragmentActivity.navTitle get() = findViewById<TextView>(R.id.navTitle).text.toString()

    @Test
    fun userCentreOpensMessageSettingsThatKeepEachSwitchAndTheNewPage() {
        loggedInUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Child 5 of the bottom tab layout is the tab that shows UserCenterFragment, which the
        // next line looks up.
        main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(5).click()
        val centre = main.supportFragmentManager.fragments.first { it is UserCenterFragment }.view!!
        // Each call clicks the same centre view's message entry again and reads the rows from the
        // newly started host. The second call therefore sees the state a fresh screen loads, not
        // the widgets that were just clicked.
        fun openSettings(): List<AppSwitchPreference> {
            centre.findViewById<View>(R.id.message).click()
            val host = startNext() as AppFragmentActivity
            assertEquals("消息设置", host.navTitle)
            val list = host.findViewById<LinearLayout>(R.id.container)
            return (0 until list.childCount).map { list.getChildAt(it) as AppSwitchPreference }
        }
        val switches = openSettings()
        assertEquals(listOf("系统消息", "断网、设备故障", "潜在硬件隐患报警", "温度范围报警"), switches.map { it.titleView.text.toString() })
        // Only the second switch is clicked, so on reopening it reads false and the other three
        // still read true.
        switches[1].appSwitch.click()
        assertEquals(listOf(true, false, true, true), openSettings().map { it.appSwitch.isChecked })

        centre.findViewById<View>(R.id.newPage).click()
        val newPage = startNext() as AppFragmentActivity
        assertEquals("新功能", newPage.navTitle)
        // NewPageFragment's root view is itself the TextView, so it is cast directly rather than
        // searched by id.
        assertEquals("敬请期待", newPage.fragment<NewPageFragment>().view!!.let { it as TextView }.text.toString())
    }

    @Test
    fun staticScreensShowTheirContent() {
        val alarm = openInHost<AlarmInfoFragment>()
        assertEquals("故障报警", alarm.navTitle)
        // Only the start of the alarm text is checked, so the lines after the device line can
        // change without failing this test.
        assertTrue(alarm.findViewById<TextView>(R.id.alarmInfoView).text.startsWith("设备 : 森森水泵1\n"))

        val faults = openInHost<FaultListFragment>()
        assertEquals("故障报警", faults.navTitle)
        assertEquals(3, faults.findViewById<ListView>(R.id.mListView).adapter.count)

        // An 11-digit number comes back as its first three digits, six asterisks and its last two.
        val security = openInHost<AccountSecurityFragment>(Bundle().apply { putString(AccountSecurityFragment.PHONE_NUMBER, "13812345678") })
        assertEquals("账号安全验证", security.navTitle)
        assertEquals("138******78", security.findViewById<TextView>(R.id.phoneNumber).text.toString())
    }

    @Test
    fun deviceErrorChartDrawsFiveStackedBars() {
        val host = openInHost<DeviceErrorFragment>()
        assertEquals("设备异常", host.navTitle)
        val chart = host.findViewById<BarChart>(R.id.mChart)
        val colours = mutableListOf<Int>()
        // The chart draws into a Canvas backed by a bitmap of its laid-out size. Instead of
        // painting, the Canvas records the paint colour of every drawRect that has a positive
        // height, and rectangles of zero height are skipped.
        chart.draw(object : Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                if (bottom > top) colours += paint.color
            }
        })
        // five bars of two segments each, and the two legend squares
        assertEquals(6, colours.count { it == 0xfff26b2a.toInt() })
        assertEquals(6, colours.count { it == 0xff5393ce.toInt() })
    }

    @Test
    fun imageViewShowsTheImageFullScreen() {
        // The image path replaces the API path in the test server's base URL, so the picture is
        // requested from the same server.
        val url = TestServer.backend.baseUrl().replace("/API/app/", "/upload/avatar.png")
        val host = openInHost<ImageViewFragment>(Bundle().apply { putString("url", url) })
        // The screen is full screen only in the sense that its title bar is GONE.
        assertEquals(View.GONE, host.findViewById<View>(R.id.titleBar).visibility)
        val image = host.findViewById<ImageView>(R.id.image)
        // Picasso hands finished loads over 200 ms later, on the paused clock.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); image.drawable != null }
    }

    @Test
    fun imageFailingAfterTheScreenIsLeftIsDropped() {
        // The test expects loads of this path to fail, because it waits for onError below.
        val url = TestServer.backend.baseUrl().replace("/API/app/", "/upload/none.png")
        val host = openInHost<ImageViewFragment>(Bundle().apply { putString("url", url) })
        val image = host.findViewById<ImageView>(R.id.image)
        // commitNow removes the fragment at once, before the image load can finish, so the failure
        // arrives after the screen has gone.
        host.supportFragmentManager.beginTransaction().remove(host.fragment<ImageViewFragment>()).commitNow()
        var failed = false // a second load of the same picture, that fails along with the screen's
        // The callback gives the test a signal that the failure has been delivered. Only then can
        // the empty ImageView show that the removed screen's result was dropped, rather than
        // simply not having arrived yet.
        Picasso.with(host).load(url).fetch(object : Callback.EmptyCallback() { override fun onError() { failed = true } })
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); failed }
        assertNull(image.drawable)
    }
}
