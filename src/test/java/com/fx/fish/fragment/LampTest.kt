/*
 * Robolectric tests of the lamp screens: the device screen with its quick grids of scenes and time
 * modes, the paged lists behind their last cells, the custom colour wheels, the schedule switch,
 * the time-slot editor, the sensory and side lamp screens, and screens that refuse to open. Each
 * test adds a lamp through AppApi with addLamp and opens LampFragment the way the device list
 * does. What a tap saved is read back from the server with serverConfig or
 * getUserEquipmentTimeConfig. Gestures are built by hand: taps and swipes from MotionEvents, wheel
 * turns through NumberPicker's private setter, and results passed between screens through
 * Robolectric shadows. Toasts are reset between steps so each wait sees only the newest one.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import com.bigkoo.pickerview.lib.WheelView
import com.example.shop.network.AppApiManager
import com.fx.baselibrary.BaseConstant
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.click
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.idle
import com.fx.fish.hostOf
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.example.shop.network.DecryptResultFunction
import com.fx.fish.waitFor
import com.fx.fish.waitForReplies
import com.fx.fish.widget.Wheel
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LampTest {

    /** Logs in, adds a lamp of the model through the app's API and returns it as the device list does. */
    private fun addLamp(model: String): DeviceInfo {
        loggedInUser()
        // check fails the test at once with IllegalStateException when the server refuses the
        // lamp.
        check(AppApi.addUserEquipment(model, "5c:cf:7f:00:00:01", "home").blockingFirst().success())
        // Index 0 takes the first device in the list, which each test expects to be the lamp just
        // added.
        return AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo[0]
    }

    /** Opens LampFragment as DeviceHomeAdapter does and waits until both of its loads (create, resume) are shown. */
    private fun openLamp(lamp: DeviceInfo): AppFragmentActivity {
        val host = openInHost<LampFragment>(Bundle().apply { putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, lamp) })
        waitForReplies()
        return host
    }

    private fun grid(a: Activity, id: Int) = a.findViewById<RecyclerView>(id)

    /** The shown cell at the position (laid out as on screen). */
    private fun cell(a: Activity, id: Int, pos: Int): View {
        // idle lets the RecyclerView lay out; a position that is not on screen has no holder and
        // the !! throws.
        idle()
        return grid(a, id).findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun View.name() = findViewById<TextView>(R.id.name).text.toString()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The lamp's config as the server holds it, with every key. */
    private fun serverConfig(lamp: DeviceInfo): Map<*, *> = AppApiManager.rxPostWithToken
        .invoke(mapOf("type" to "GetUserEquipmentConfig", "userEquipmentID" to lamp.userEquipmentId!!))
        .map(DecryptResultFunction.simpleDataInfo(Map::class.java)).blockingFirst().data!!.dataInfo[0]

    /**
     * Each value is cast to Number and then to Int, so whatever numeric type the decoder produced
     * compares equal to the test's integers; the order is always R, G, B, W.
     */
    private fun rgbw(lamp: DeviceInfo) = serverConfig(lamp).let { c -> listOf("R", "G", "B", "W").map { (c[it] as Number).toInt() } }

    /**
     * The tests seed the lamp screen's last scene and mode names into this file.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)

    /** Turns a wheel as a scroll does: the value changes and the listener hears of it. */
    private fun NumberPicker.turnTo(v: Int) {
        // NumberPicker.setValue changes the value without telling the listener; the private
        // setValueInternal with true as its second argument also notifies it, as a user's scroll
        // would.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(this, v, true)
    }

    private fun View.touch(x: Float, y: Float) {
        // Down and up share one time and one point, so the view sees a tap at (x, y).
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    /** A touch on the brightness track at the progress: the 200 px track starts half a 24 px thumb in. */
    private fun View.touchAt(progress: Int) = touch(12 + progress * 200 / 100f, 10f)

    /** A finger swipe upwards over the view. */
    private fun View.swipeUp() {
        val t = SystemClock.uptimeMillis()
        val x = width / 2f
        // The finger moves from 80% to 20% of the height within 100 ms and lifts only at 2000 ms,
        // so the gesture ends with almost no speed.
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, height * 0.8f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, height * 0.5f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, height * 0.2f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, height * 0.2f, 0))
    }

    /** Hands the opened screen's result back to the screen that opened it, as Android would. */
    private fun returnResult(from: Activity, to: Activity) {
        val s = shadowOf(from)
        // receiveResult matches from.intent against the intents that to started for a result, so
        // the opened screen's own intent is passed rather than a new one.
        shadowOf(to).receiveResult(from.intent, s.resultCode, s.resultIntent)
        idle()
    }

    @Test
    fun lampShowsItsStatusTheLastChoicesAndBothQuickGrids() {
        val lamp = addLamp("4")
        // The last names are seeded before the screen opens, so it must show them on its first
        // load.
        prefs().edit().putString(lamp.userEquipmentId + "-func", "日出").putString(lamp.userEquipmentId + "-st", "观赏模式").commit()
        val host = openLamp(lamp)
        assertEquals("设备详情", host.text(R.id.navTitle))
        assertEquals("智能水草灯 60cm", host.text(R.id.productName))
        assertEquals("已开启", host.text(R.id.deviceStatusView))
        assertEquals("日出", host.text(R.id.funcText))
        assertEquals("观赏模式", host.text(R.id.stText))
        assertFalse(host.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked)
        // The scene grid has 8 cells and the mode grid 6; only the fixed cells are checked by
        // name, and the last one of each opens the full list.
        assertEquals(8, grid(host, R.id.list1).adapter!!.itemCount)
        assertEquals(listOf("自然光", "月光", "自定义", "更多"), listOf(0, 5, 6, 7).map { cell(host, R.id.list1, it).name() })
        assertEquals(6, grid(host, R.id.list2).adapter!!.itemCount)
        assertEquals(listOf("日出日落", "夜间月光", "自定义", "更多"), listOf(0, 3, 4, 5).map { cell(host, R.id.list2, it).name() })
        // Both extras show for the lamp added with "4", unlike the one added with "5" in a later
        // test.
        assertTrue(host.findViewById<View>(R.id.newLamp).isShown && host.findViewById<View>(R.id.cyLamp).isShown)
    }

    @Test
    fun sceneAppliesFromTheGridAndFromMoreWhosePagesLoadOnSwipe() {
        val lamp = addLamp("4")
        val host = openLamp(lamp)
        // Scene cell 1 is sent at once; the server must then hold R 70, G 100, B 50, W 60.
        cell(host, R.id.list1, 1).click()
        waitFor { lastToast() == "设置成功" }
        assertEquals(listOf(70, 100, 50, 60), rgbw(lamp))
        waitFor { host.text(R.id.funcText) == "水草增艳" }

        cell(host, R.id.list1, 7).click()
        val more = startNext() as AppFragmentActivity
        assertEquals("参考设置", more.text(R.id.navTitle))
        val list = grid(more, R.id.mListView)
        // The full list shows 6 entries first and 9 after one swipe up.
        waitFor { list.adapter!!.itemCount == 6 }
        list.swipeUp()
        waitFor { list.adapter!!.itemCount == 9 }
        // A second swipe must add nothing; waitForReplies lets any late page arrive before the
        // count is checked.
        list.swipeUp()
        waitForReplies()
        assertEquals(9, list.adapter!!.itemCount)
        assertEquals("极光", cell(more, R.id.mListView, 8).name())
        cell(more, R.id.mListView, 8).click()
        // Choosing an entry closes the list, and the lamp screen applies the choice from the
        // returned result.
        assertTrue(more.isFinishing)
        returnResult(more, host)
        waitFor { rgbw(lamp) == listOf(30, 100, 90, 20) }
        waitFor { host.text(R.id.funcText) == "极光" }
    }

    @Test
    fun customColourIsSavedAndShownWhenReopened() {
        val lamp = addLamp("5")
        val host = openLamp(lamp)
        cell(host, R.id.list1, 6).click()
        val custom = startNext() as AppFragmentActivity
        assertEquals("照明设备", custom.text(R.id.navTitle))
        // The wheels are listed W, R, G, B while rgbw reads R, G, B, W, so turning them to 10,
        // 100, 40, 0 is stored as R 100, G 40, B 0, W 10.
        val wheels = listOf(R.id.w_wheel, R.id.r_wheel, R.id.g_wheel, R.id.b_wheel).map { custom.findViewById<Wheel>(it) }
        assertEquals(listOf(50, 50, 50, 50), wheels.map { it.value })
        wheels.zip(listOf(10, 100, 40, 0)).forEach { (wheel, v) -> wheel.turnTo(v) }
        val save = custom.findViewById<TextView>(R.id.navRightText)
        assertEquals("保存", save.text.toString())
        assertTrue(save.isShown)
        save.click()
        waitFor { lastToast() == "设置成功" }
        assertEquals(listOf(100, 40, 0, 10), rgbw(lamp))

        // A second screen for the same lamp must open the custom screen with the saved wheel
        // values, not the starting 50s.
        val again = openLamp(lamp)
        cell(again, R.id.list1, 6).click()
        val reopened = startNext()
        assertEquals(listOf(10, 100, 40, 0), listOf(R.id.w_wheel, R.id.r_wheel, R.id.g_wheel, R.id.b_wheel).map { reopened.findViewById<Wheel>(it).value })
    }

    @Test
    fun timeModeAppliesFromTheGridAndFromMore() {
        val lamp = addLamp("4")
        val host = openLamp(lamp)
        cell(host, R.id.list2, 0).click()
        waitFor { lastToast() == "设置成功" }
        // Two toasts appear for a mode: the wait finds the last one, and showedToast searches
        // every toast shown since the last reset.
        assertTrue(ShadowToast.showedToast("模式设置成功"))
        // The mode at cell 0 stores 3 time slots on the server.
        assertEquals(3, AppApi.getUserEquipmentTimeConfig(lamp.userEquipmentId!!).blockingFirst().data!!.dataInfo.size)
        waitFor { host.text(R.id.stText) == "日出日落" }

        cell(host, R.id.list2, 5).click()
        val more = startNext() as AppFragmentActivity
        assertEquals("模式设置", more.text(R.id.navTitle))
        waitFor { grid(more, R.id.mListView).adapter!!.itemCount == 4 }
        // Mode entry 2 must replace the earlier 3 slots with one slot starting at 10:00.
        cell(more, R.id.mListView, 2).click()
        returnResult(more, host)
        waitFor { host.text(R.id.stText) == "观赏模式" }
        val slots = AppApi.getUserEquipmentTimeConfig(lamp.userEquipmentId!!).blockingFirst().data!!.dataInfo
        assertEquals(listOf("10:00"), slots.map { it.startTime })
    }

    @Test
    fun scheduleSwitchTurnsTheLampTimeSetOnAndOff() {
        val lamp = addLamp("5")
        val host = openLamp(lamp)
        val switch = host.findViewById<SwitchCompat>(R.id.timeSwitch)
        switch.click()
        waitFor { lastToast() == "设置成功" }
        waitForReplies() // the screen reloads after each change
        assertEquals(1, (serverConfig(lamp)["ISOPENTIMESET"] as Number).toInt())
        // Without the reset, the earlier toast would satisfy the next wait before the second
        // change is answered.
        ShadowToast.reset()
        switch.click()
        waitFor { lastToast() == "设置成功" }
        assertEquals(0, (serverConfig(lamp)["ISOPENTIMESET"] as Number).toInt())
        assertFalse(switch.isChecked)
    }

    @Test
    fun timeSlotsAreAddedEditedAndDeletedFromTheCustomModeCell() {
        val lamp = addLamp("4")
        val host = openLamp(lamp)
        assertEquals("自定义", cell(host, R.id.list2, 4).name())
        cell(host, R.id.list2, 4).click()
        val slots = startNext() as AppFragmentActivity
        assertEquals("生态设置", slots.text(R.id.navTitle))
        val list = slots.findViewById<ListView>(R.id.mListView)

        slots.findViewById<View>(R.id.add).click()
        var dialog = ShadowDialog.getLatestDialog()
        // The local function reads the var dialog on each call, so once it is reassigned below it
        // looks into the editing dialog.
        fun wheel(container: Int, id: Int) = dialog.findViewById<LinearLayout>(container).findViewById<WheelView>(id)
        wheel(R.id.beginContainer, R.id.options1).currentItem = 8
        wheel(R.id.beginContainer, R.id.options2).currentItem = 30
        wheel(R.id.endContainer, R.id.options1).currentItem = 18
        // The seek bars are set W, R, G, B to 20, 90, 60, 30; the row below shows them in R, G, B,
        // W order.
        listOf(R.id.WSeekBar, R.id.RSeekBar, R.id.GSeekBar, R.id.BSeekBar).zip(listOf(20, 90, 60, 30))
            .forEach { (id, v) -> dialog.findViewById<SeekBar>(id).progress = v }
        dialog.findViewById<View>(R.id.confirm).click()
        waitFor { lastToast() == "保存成功" && list.adapter.count == 1 }
        // A saved slot closes its dialog, unlike the refused one in the next test.
        assertFalse(dialog.isShowing)
        waitForReplies()
        val row = list.getChildAt(0)
        assertEquals("时段1:   08:30-18:00", row.findViewById<TextView>(R.id.timeView).text.toString())
        assertEquals("R:90   G:60    B:30   W:20", row.findViewById<TextView>(R.id.value).text.toString())

        // Tapping the row reopens the dialog filled with the slot, so its start hour and R value
        // are checked before R is changed to 10.
        shadowOf(list).performItemClick(0)
        dialog = ShadowDialog.getLatestDialog()
        assertEquals(8, wheel(R.id.beginContainer, R.id.options1).currentItem)
        assertEquals(90, dialog.findViewById<SeekBar>(R.id.RSeekBar).progress)
        dialog.findViewById<SeekBar>(R.id.RSeekBar).progress = 10
        // Cleared for the same reason as before the second switch tap.
        ShadowToast.reset()
        dialog.findViewById<View>(R.id.confirm).click()
        waitFor { lastToast() == "保存成功" }
        val saved = AppApi.getUserEquipmentTimeConfig(lamp.userEquipmentId!!).blockingFirst().data!!.dataInfo
        // One slot remains on the server, now with r 10, so the edit replaced the slot rather than
        // adding one.
        assertEquals(listOf(10), saved.map { it.r })

        waitForReplies()
        list.getChildAt(0).findViewById<View>(R.id.delete).click()
        waitFor { lastToast() == "删除成功" && list.adapter.count == 0 }
        assertTrue(AppApi.getUserEquipmentTimeConfig(lamp.userEquipmentId!!).blockingFirst().data!!.dataInfo.isEmpty())
    }

    @Test
    fun aRefusedSlotKeepsItsDialogOpen() {
        val lamp = addLamp("4")
        // The slot editor is hosted alone, given the lamp's id under DEVICE_USER_ID_KEY.
        val slots = openInHost<LampConfigFragment>(Bundle().apply { putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, lamp.userEquipmentId) })
        waitForReplies()
        // The lamp is deleted after the screen has loaded, so the next save is refused by the
        // server.
        AppApi.DelUserEquipment(lamp.userEquipmentId!!).blockingFirst()
        slots.findViewById<View>(R.id.add).click()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.confirm).click()
        waitFor { lastToast() == "设备不存在" }
        // A refused save leaves the dialog open with its values.
        assertTrue(dialog.isShowing)
    }

    @Test
    fun tapsBeforeTheConfigArrivesOpenNothing() {
        val lamp = addLamp("4")
        // One held TestScheduler serves every main-thread request, so triggerActions below can
        // deliver all queued replies at once.
        val replies = TestScheduler()
        RxAndroidPlugins.setMainThreadSchedulerHandler { replies } // replies held, as on a slow network
        try {
            val host = openInHost<LampFragment>(Bundle().apply { putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, lamp) })
            // Each of the three views is tapped while no reply has been delivered.
            listOf(R.id.productName, R.id.newLamp, R.id.cyLamp).forEach { host.findViewById<View>(it).click() }
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            waitForReplies()
            // waitForReplies lets the requests finish first, then triggerActions runs the queued
            // main-thread work, so the config is in place before the next tap.
            replies.triggerActions()
            host.findViewById<View>(R.id.productName).click()
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // The product name now opens the host screen with DeviceDetailFragment named in its
            // FRAGMENT_NAME extra.
            assertEquals(DeviceDetailFragment::class.java.name, next.getStringExtra(BaseConstant.FRAGMENT_NAME))
        } finally {
            RxAndroidPlugins.reset()
        }
    }

    @Test
    fun sensoryLampSendsColourBrightnessAndEffect() {
        val lamp = addLamp("4")
        val host = openLamp(lamp)
        host.findViewById<View>(R.id.newLamp).click()
        val sense = startNext() as AppFragmentActivity
        assertFalse(sense.findViewById<View>(R.id.titleBar).isShown)
        // The screen is ready once the follow button is selected and the power button shows.
        waitFor { sense.findViewById<View>(R.id.followBtn).isSelected && sense.findViewById<View>(R.id.powerBtn).isShown }
        // The touch point is 8 dp in from the wheel's right edge, converted to pixels with the
        // screen density.
        val density = sense.resources.displayMetrics.density
        val pick = sense.findViewById<View>(R.id.colorPick)
        // The right edge of the wheel: pure red.
        pick.touch(pick.width - 8 * density, pick.height / 2f)
        // Progress 30 on the brightness track is stored as W 30.
        sense.findViewById<View>(R.id.brightness).touchAt(30)
        sense.findViewById<View>(R.id.flashBtn).click()
        waitFor { lastToast() == "设置成功" }
        var c = serverConfig(lamp)
        // Flash stores the picked colour and brightness with CONFIGTYPE 7; breath gives 8 and
        // follow gives 9, the colour unchanged.
        assertEquals(listOf(100, 0, 0, 30, 7), listOf("R", "G", "B", "W", "CONFIGTYPE").map { (c[it] as Number).toInt() })
        ShadowToast.reset()
        sense.findViewById<View>(R.id.breathBtn).click()
        waitFor { lastToast() == "设置成功" }
        assertEquals(8, (serverConfig(lamp)["CONFIGTYPE"] as Number).toInt())
        ShadowToast.reset()
        sense.findViewById<View>(R.id.followBtn).click()
        waitFor { lastToast() == "设置成功" }
        c = serverConfig(lamp)
        assertEquals(listOf(100, 0, 0, 30, 9), listOf("R", "G", "B", "W", "CONFIGTYPE").map { (c[it] as Number).toInt() })
    }

    @Test
    fun sideLampSavesItsColourAndBrightness() {
        val lamp = addLamp("4")
        val host = openLamp(lamp)
        host.findViewById<View>(R.id.cyLamp).click()
        val side = startNext() as AppFragmentActivity
        assertEquals("侧翼灯", side.text(R.id.navTitle))
        side.findViewById<Wheel>(R.id.r_wheel).turnTo(20)
        side.findViewById<Wheel>(R.id.g_wheel).turnTo(30)
        side.findViewById<Wheel>(R.id.b_wheel).turnTo(40)
        // Brightness 80 is stored in W, and the side lamp's save uses CONFIGTYPE 11.
        side.findViewById<View>(R.id.brightness).touchAt(80)
        side.findViewById<View>(R.id.navRightText).click()
        waitFor { lastToast() == "设置成功" }
        val c = serverConfig(lamp)
        assertEquals(listOf(20, 30, 40, 80, 11), listOf("R", "G", "B", "W", "CONFIGTYPE").map { (c[it] as Number).toInt() })
    }

    @Test
    fun lampWithoutExtrasHidesThemAndRefusesToOpenThem() {
        // The lamp added with "5" shows neither extra.
        val host = openLamp(addLamp("5"))
        assertFalse(host.findViewById<View>(R.id.newLamp).isShown || host.findViewById<View>(R.id.cyLamp).isShown)
        host.findViewById<View>(R.id.newLamp).click()
        assertEquals("没有感官灯", lastToast())
        host.findViewById<View>(R.id.cyLamp).click()
        assertEquals("没有侧翼灯", lastToast())
        // The refusals only show toasts; no screen is started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun refusedLoadsCloseTheScreens() {
        val lamp = addLamp("4")
        // The lamp is deleted before its screen opens, so the config load is refused.
        AppApi.DelUserEquipment(lamp.userEquipmentId!!).blockingFirst()
        val gone = openInHost<LampFragment>(Bundle().apply { putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, lamp) })
        waitFor { gone.isFinishing }
        assertEquals("设备不存在", lastToast())
        // A DeviceInfo built with no arguments is passed instead of a real lamp.
        val noDevice = hostOf<LampFragment>(Bundle().apply { putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, DeviceInfo()) })
        // Started only: Android does not resume a screen that finished while starting.
        assertTrue(noDevice.create().start().get().isFinishing)
        // Opened with no arguments, the template screen finishes at once with "参数错误".
        val noId = openInHost<LampTemplateFragment>()
        assertTrue(noId.isFinishing)
        assertEquals("参数错误", lastToast())
    }
}
