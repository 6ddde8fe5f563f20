/*
 * Robolectric tests that drive the heater and pump device screens through their views, as a user
 * would. Each test starts from a logged-in user with the device added by addDevice("1"), opens a
 * screen from the home grid, taps views, hands picker results back, and checks texts, toasts and
 * started activities. Saves are checked by opening a second screen and reading what it shows, so
 * the backend reached through AppApi has to keep its state for the length of a test. The setup and
 * teardown pair pauseFrames with resumeFrames around every test.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SeekBar
import com.bigkoo.pickerview.lib.WheelView
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.deliverResultTo
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.fragment
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeaterTest {

    /**
     * Runs before each test; openHeater and the other helpers rely on the user and the device
     * added here.
     */
    @Before
    fun aUserWithAHeater() {
        pauseFrames()
        loggedInUser()
        addDevice("1")
    }

    /**
     * Paired with pauseFrames in the setup; JUnit runs it even when the test fails, so the next
     * test never starts with frames still paused.
     */
    @After
    fun tearDown() = resumeFrames()

    @Test
    fun heaterShowsTemperaturesStatusScheduleSwitchAndAlarmCount() {
        // openHeater has already waited for the config, so these reads see the loaded values.
        val heater = openHeater()
        assertEquals("缸内温度:26℃", heater.text(R.id.currentTempView))
        assertEquals("室温:24℃", heater.text(R.id.indoorTempView))
        assertEquals("已开启", heater.text(R.id.deviceStatusView))
        assertEquals("查看故障报警(1)", heater.text(R.id.warnCountView))
        assertEquals("20℃ - 31℃", heater.text(R.id.tempConfigValueView))
        // The schedule switch starts off; the save test relies on this, since one tap there is
        // expected to turn it on.
        assertFalse(heater.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked)
    }

    @Test
    fun productNameTappedBeforeTheConfigArrivesOpensNothing() {
        // The device is fetched straight from the API and passed in the bundle under
        // DEVICE_DATA_KEY, so no home grid is involved.
        val device = AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo[0]
        // The handler returns a new TestScheduler on every call and none is ever advanced, so all
        // work observed on the main thread stays queued and the fragment has no config when the
        // tap comes.
        RxAndroidPlugins.setMainThreadSchedulerHandler { TestScheduler() } // replies held, as on a slow network
        try {
            openInHost<HeaterFragment>(Bundle().apply { putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, device) })
                .findViewById<View>(R.id.productName).tap()
            // A null next started activity means the tap opened no screen.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            // Restoring the scheduler in finally keeps a failed assertion from leaving later tests
            // with replies that never arrive.
            RxAndroidPlugins.reset()
        }
    }

    @Test
    fun targetTemperatureAlarmRangeAndScheduleSwitchAreSavedAndShownOnReopening() {
        val heater = openHeater()
        heater.findViewById<View>(R.id.currentTempBigView).tap()
        val target = startNext() as AppFragmentActivity
        // Item 6 is where the wheel starts for the fixture's current target; item 10, set next, is
        // what the reopened screen must bring back.
        assertEquals(6, target.wheel(R.id.container).currentItem)
        target.wheel(R.id.container).currentItem = 10
        target.findViewById<View>(R.id.confirmBtn).tap()
        // The picker's result reaches the heater screen only through this hand-over.
        target.deliverResultTo(heater)

        heater.findViewById<View>(R.id.tempConfigView).tap()
        val alarm = startNext() as AppFragmentActivity
        alarm.wheel(R.id.lowContainer).currentItem = 2
        alarm.wheel(R.id.highContainer).currentItem = 3
        alarm.findViewById<View>(R.id.confirmBtn).tap()
        alarm.deliverResultTo(heater)
        // The new range shows on the heater screen as soon as the result is handed over, before
        // anything is saved.
        assertEquals("22℃ - 34℃", heater.text(R.id.tempConfigValueView))

        heater.findViewById<View>(R.id.timeSwitch).tap()
        // One tap on the title bar's right text saves the target, the range and the switch
        // together; the awaited toast marks the reply.
        heater.findViewById<View>(R.id.navRightText).tap()
        await { lastToast() == "设置成功" }

        // A fresh screen must show the same values, so these checks cover what was stored, not
        // what the first screen still holds in its views.
        val again = openHeater()
        assertEquals("22℃ - 34℃", again.text(R.id.tempConfigValueView))
        assertTrue(again.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked)
        again.findViewById<View>(R.id.currentTempBigView).tap()
        assertEquals(10, (startNext() as AppFragmentActivity).wheel(R.id.container).currentItem)
    }

    @Test
    fun heaterScheduleAddsAPeriodAndDeletesIt() {
        openHeater().findViewById<View>(R.id.timeSetView).tap()
        val schedule = startNext() as AppFragmentActivity
        assertEquals("生态设置", schedule.text(R.id.navTitle))
        // Progress 6 is expected to show as 26℃, both in the dialog and in the saved row.
        addPeriod(schedule, progress = 6)
        assertEquals("26℃", dialog().findViewById<android.widget.TextView>(R.id.switchSelectedTemperatureView).text.toString())
        dialog().findViewById<View>(R.id.confirmBtn).tap()
        val rows = schedule.findViewById<ListView>(R.id.mListView)
        // The row is picked by its full text, which carries the period number and the 08:30-18:00
        // span set by addPeriod.
        rows.row { it.text(R.id.timeView) == "时段1 :    08:30-18:00  26℃" }.findViewById<View>(R.id.delete).tap()
        await { lastToast() == "删除成功" }
        assertEquals(0, rows.adapter.count)

        // This entry goes into the adapter only and is never sent, so deleting it is expected to
        // show "尚未成功保存的数据" at once, checked below without waiting.
        schedule.fragment<SwitchControlListFragment>().mAdapter.add(TimeSetConfig(startTime = "09:00", endTime = "10:00", tempNum = "25"))
        // The predicate matches any row, so it takes the only one, the entry just added.
        rows.row { true }.findViewById<View>(R.id.delete).tap()
        assertEquals("尚未成功保存的数据", lastToast())
    }

    @Test
    fun alarmMessagesListOnlyThisHeatersAlarms() {
        // A second device gives the message list alarms that belong to another device, which the
        // count of 1 below must leave out.
        addDevice("2")
        openHeater().findViewById<View>(R.id.warnCountView).tap()
        val messages = startNext() as AppFragmentActivity
        val list = messages.findViewById<ListView>(android.R.id.list)
        assertTrue(list.row { true }.text(R.id.subTitleView).startsWith("智能加热棒 100W "))
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun pumpShowsItsStatusAndEditsItsPowerSchedule() {
        addDevice("3")
        val pump = openFromHome("变频水泵 3000")
        // The output power arrives after the screen opens, so the text is waited for.
        await { pump.text(R.id.outputPowerView) == "输出功率:60%" }
        assertEquals("已开启", pump.text(R.id.deviceStatusView))
        pump.findViewById<View>(R.id.timeSwitch).tap()
        pump.findViewById<View>(R.id.navRightText).tap()
        await { lastToast() == "设置成功" }

        pump.findViewById<View>(R.id.timeSetView).tap()
        val schedule = startNext() as AppFragmentActivity
        assertEquals("水泵变频设置", schedule.text(R.id.navTitle))
        addPeriod(schedule, progress = 30)
        // Progress 30 is expected to show as 70% in the saved row, on a seek bar whose max is 60.
        assertEquals(60, dialog().findViewById<SeekBar>(R.id.seekBar).max)
        dialog().findViewById<View>(R.id.confirmBtn).tap()
        // The returned row is unused; the call is made for its lookup alone.
        schedule.findViewById<ListView>(R.id.mListView).row { it.text(R.id.timeView) == "时段1 :    08:30-18:00  70%" }
        val again = openFromHome("变频水泵 3000")
        // The switch turned on and saved above must come back on for the reopened pump.
        await { again.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked }
    }

    @Test
    fun aDeviceUnboundElsewhereSaysSoAndItsScreenCloses() {
        addDevice("3")
        // Both cells are found while the home still lists both devices.
        val home = openHome().get().deviceHome()
        val heaterCell = home.cell("智能加热棒 100W")
        val pumpCell = home.cell("变频水泵 3000")
        // Every device of the user is removed through the API behind the home screen's back, so
        // the cells now point at devices the server no longer has.
        AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo.forEach { AppApi.DelUserEquipment(it.userEquipmentId!!).blockingFirst() }
        for (cell in listOf(heaterCell, pumpCell)) {
            cell.tap()
            val screen = startNext()
            // Each screen opened from a removed device's cell is expected to finish on its own and
            // show "设备不存在".
            await { screen.isFinishing }
            assertEquals("设备不存在", lastToast())
        }
    }

    /** Opens the heater from the home grid, its config loaded. */
    private fun openHeater(): AppFragmentActivity {
        // The big temperature text turning to 26℃ is the sign that the heater's config has
        // arrived.
        val heater = openFromHome("智能加热棒 100W")
        await { heater.text(R.id.currentTempBigView) == "26℃" }
        return heater
    }

    /** Opens the add-period dialog and sets 08:30-18:00 and the seek bar. */
    private fun addPeriod(schedule: AppFragmentActivity, progress: Int) {
        // A view with no click listener ignores the tap, so this waits until the add control has
        // one.
        await { schedule.findViewById<View>(R.id.addControl).hasOnClickListeners() }
        schedule.findViewById<View>(R.id.addControl).tap()
        val d = dialog()
        // Hour item 8, minute item 30 and end hour item 18 give the 08:30-18:00 span that the row
        // checks match.
        d.findViewById<ViewGroup>(R.id.beginTimeSet).findViewById<WheelView>(R.id.options1).currentItem = 8
        d.findViewById<ViewGroup>(R.id.beginTimeSet).findViewById<WheelView>(R.id.options2).currentItem = 30
        d.findViewById<ViewGroup>(R.id.endTimeSet).findViewById<WheelView>(R.id.options1).currentItem = 18
        d.findViewById<SeekBar>(R.id.seekBar).progress = progress
    }

    /**
     * The picker screens and dialogs hold their WheelView under the id options1 inside each
     * container.
     */
    private fun Activity.wheel(container: Int): WheelView =
        findViewById<ViewGroup>(container).findViewById(R.id.options1)

    private fun Activity.text(id: Int): String = window.decorView.text(id)
}
