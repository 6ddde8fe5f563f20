/*
 * Checks under Robolectric how the app reacts to broadcasts from the push service. A connection
 * change stores an alias of "jpush" plus the logged-in user's mobile and sets App.JPUSH_CONNECT.
 * An opened notification whose extras carry a webUrl opens that page in a web fragment, and
 * MainActivity follows once that page is finished. One with only a title opens the message list.
 * The push helper sends each broadcast and calls idle() before the assertions read the preferences
 * or the started activities.
 */
package com.fx.fish.receiver

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import cn.jpush.android.api.JPushInterface
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.fragment
import com.fx.fish.fragment.MessageListFragment
import com.fx.fish.idle
import com.fx.fish.loggedInUser
import com.fx.fish.startNext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jpush = app.getSharedPreferences(JPushInterface.PREFS, Context.MODE_PRIVATE)

    @Test
    fun aConnectionSetsTheAliasAndAnOpenedNotificationShowsItsPageOrTheMessages() {
        // Requires a 19-character registration id to be stored in the push preferences before any
        // broadcast is sent.
        assertEquals(19, jpush.getString(JPushInterface.KEY_REGISTRATION_ID, "")!!.length)
        val user = loggedInUser()
        push(JPushInterface.ACTION_CONNECTION_CHANGE, null)
        assertEquals("jpush" + user.mobile, jpush.getString(JPushInterface.KEY_ALIAS, null))
        assertTrue(App.JPUSH_CONNECT)

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"webUrl\":\"http://fish.example/notice\"}")
        val web = startNext() as AppFragmentActivity
        assertEquals("http://fish.example/notice", web.fragment<BaseWebViewFragment>().arguments!!.getString("url"))
        web.finish()
        // Finishing the web page is expected to leave MainActivity as the next activity start
        // recorded by the shadow application.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"title\":\"设备报警\"}")
        assertTrue((startNext() as AppFragmentActivity).fragment<Fragment>() is MessageListFragment)
    }

    /** Broadcasts what the push service sends the app, with its extras JSON. */
    private fun push(action: String, extras: String?) {
        // Setting the package limits delivery to this app's own receivers. The extras JSON goes
        // under EXTRA_EXTRA, and is null for the connection change.
        app.sendBroadcast(Intent(action).addCategory("hlw.zhiyuyun.com").setPackage(app.packageName)
            .putExtra(JPushInterface.EXTRA_EXTRA, extras))
        idle()
    }
}
