/*
 * Exercises app start and shared plumbing under Robolectric: first-run boot pages, the
 * stored-login path from splash through the start ad to the main tabs, and the fragment host. It
 * also covers how requests are threaded, encoded, logged, downloaded and timed. Robolectric does
 * not create activities the app starts, so startNext builds the last one requested and each step
 * of a flow is driven explicitly.
 */
package com.fx.fish.activity

import android.Manifest
import android.content.Context
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.shop.network.AppApiManager
import com.fx.baselibrary.ApiManager
import com.fx.baselibrary.module.ModuleHelper
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.fish.R
import com.fx.fish.TestServer
import com.fx.fish.click
import com.fx.fish.fragment.HelpFragment
import com.fx.fish.fragment.RegisterFragment
import com.fx.fish.idle
import com.fx.fish.hostOf
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.newPhone
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.waitFor
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun allowPermissions() {
        // Reading the lazy backend starts it on first use, routes RxJava's IO scheduler to the
        // counting pool and sets fish.api.url, before any activity is built.
        TestServer.backend
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun firstRunShowsBootPagesWhoseLastOpensLogin() {
        // With no stored login and fresh preferences, the splash is expected to show three boot
        // pages.
        com.fx.fish.App.loginManager.logout()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val pager = splash.findViewById<ViewPager>(R.id.bootPager)
        assertEquals(3, pager.adapter!!.count)
        // Index 2 is the last page; idle lets the pager create it, and its content view sits under
        // the view tagged 3, one more than the index.
        pager.currentItem = 2
        idle()
        pager.findViewWithTag<View>(3).findViewById<View>(R.id.content).click()
        assertTrue(startNext() is LoginActivity)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedLoginGoesThroughTheStartAdToMainWhoseTabsSwitchPages() {
        loggedInUser()
        // bootShown in the default preferences skips the boot pages, so this logged-in start leads
        // to the ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
            .edit().putBoolean("bootShown", true).commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The ad starts asynchronously; peeking leaves the intent for startNext to consume.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val ad = startNext() as AppFragmentActivity
        ad.findViewById<TextView>(R.id.skip).click()
        val main = startNext() as MainActivity
        val pager = main.findViewById<ViewPager>(R.id.mainPager)
        // Child 5 is the sixth tab; the pager and currentSelected must both move to index 5.
        main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(5).click()
        assertEquals(5, pager.currentItem)
        assertEquals(5, main.currentSelected)
    }

    @Test
    fun serverRequestsRunOffTheMainThread() {
        // map runs on the thread that emits the reply, which must not be the main looper's thread.
        assertNotEquals(Looper.getMainLooper().thread, AppApi.AppStart().map { Thread.currentThread() }.blockingFirst())
    }

    @Test
    fun hostShowsTheFragmentTitleAndBackClosesIt() {
        val host = openInHost<HelpFragment>()
        assertEquals("紧急求助", host.findViewById<TextView>(R.id.navTitle).text.toString())
        host.findViewById<View>(R.id.navLeftIcon).click()
        assertTrue(host.isFinishing)
    }

    @Test
    fun valuesReachTheServerWholeAndRepliesStayOutOfTheLog() {
        val user = loggedInUser()
        // The characters &, =, + and % are special in URL and form encoding; the echoed nickname
        // must come back unchanged.
        val nick = "鱼&虾=1+1%"
        assertEquals(nick, AppApi.UpdateUserInfo(NickName = nick).blockingFirst().data!!.dataInfo!![0].nickName)
        // The login reply carried this token, so its absence from every log message shows that
        // replies are not logged.
        assertTrue(ShadowLog.getLogs().none { user.tokenID!! in it.msg })
    }

    @Test
    fun aDownloadTheServerRefusesEndsInAnError() {
        // Swapping the API path for an upload path with no file gives a refused download. Both
        // download paths must then emit IOException.
        val url = TestServer.backend.baseUrl().replace("/API/app/", "/upload/none.png")
        val file = File.createTempFile("download", ".png")
        AppApiManager.rxDownload(url, file) { null }.test().assertError(IOException::class.java)
        ApiManager(ModuleHelper(TestServer.backend.baseUrl(), "none" to Interceptor { it.proceed(it.request()) }))
            .rxDownload(url, file) { null }.test().assertError(IOException::class.java)
    }

    @Test
    fun aClosedScreenStopsItsTimer() {
        // Computation timers now wait on this TestScheduler, and each task posted to the main
        // thread is counted before the real main scheduler runs it, so a live timer shows up as
        // new posts.
        val clock = TestScheduler()
        val main = AndroidSchedulers.mainThread()
        val posts = AtomicInteger()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.from { posts.incrementAndGet(); main.scheduleDirect(it) } }
        try {
            val screen = hostOf<RegisterFragment>().setup()
            screen.get().findViewById<EditText>(R.id.phoneView).setText(newPhone())
            screen.get().findViewById<View>(R.id.resendCode).click()
            waitFor { lastToast() == "发送成功" }
            // Runs what is due at time zero; idle delivers what that posted.
            clock.triggerActions()
            idle()
            // After destroy, five seconds of timer time must post nothing; a timer still
            // subscribed would add posts.
            screen.pause().stop().destroy()
            val before = posts.get()
            clock.advanceTimeBy(5, TimeUnit.SECONDS)
            assertEquals(before, posts.get())
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
            RxAndroidPlugins.setMainThreadSchedulerHandler(null)
        }
    }
}
