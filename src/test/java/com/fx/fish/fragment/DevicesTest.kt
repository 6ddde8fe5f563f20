/*
 * Robolectric tests that drive the device screens from the home grid onward. They cover ads,
 * adding a heater over Wi-Fi, the reset path, device detail, groups, messages, recycled list
 * cells, and screens whose replies come late or fail. Each test logs a user in, seeds devices
 * through AppApi calls that block until the backend answers, then opens MainActivity or a fragment
 * host. It taps views and picks up every started screen with startNext or startNextScreen. Frames
 * stay paused from setUp on, so the main looper moves only through settle and await, one 16 ms
 * frame at a time. RxJava errors land in crashes so tests can assert none arose, and the internal
 * top-level helpers below are shared across the package.
 */
package com.fx.fish.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.example.shop.network.AppApiManager
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import `in`.srain.cube.views.ptr.PtrFrameLayout
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.TestServer
import com.fx.fish.adapter.AdPageAdapter
import com.fx.fish.adapter.DeviceHomeAdapter
import com.fx.fish.adapter.DeviceListAdapter
import com.fx.fish.adapter.GroupDeviceAdapter
import com.fx.fish.adapter.MessageAdapter
import com.fx.fish.click
import com.fx.fish.deliverResultTo
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.Message
import com.fx.fish.fragment
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.waitForReplies
import com.fx.fish.widget.AppPreference
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Each test gets a fresh Robolectric application; RxJavaPlugins and AppApiManager.gson are static,
 * so setUp, tearDown and offline restore them.
 */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    /** What RxJava hands to the app's crash handler on a phone: a reply callback that threw. */
    private val crashes = mutableListOf<Throwable>()

    @Before
    fun setUp() {
        // Paused before any activity is built, so the first layout already follows the
        // frame-by-frame clock.
        pauseFrames()
        // RxJavaPlugins is global: without this handler, an error no subscriber takes would go to
        // the thread's uncaught-exception handler instead of this list.
        RxJavaPlugins.setErrorHandler { crashes += it }
    }

    @After
    fun tearDown() {
        // Both settings are static and outlive the test, so tearDown undoes them for the next
        // class that runs.
        resumeFrames()
        RxJavaPlugins.setErrorHandler(null)
    }

    @Test
    fun homeGridShowsMyDevicesAndTheAdsAndRefreshesWhenPulled() {
        loggedInUser()
        addDevice("1")
        // openHome returns only once DeviceHomeFragment is attached, so deviceHome() cannot miss
        // it.
        val home = openHome().get().deviceHome()
        val heater = home.cell("智能加热棒 100W")
        assertEquals("(FX-H100)", heater.text(R.id.idView))
        assertEquals("26", heater.text(R.id.temp))
        // The ads arrive asynchronously; the test polls until the pager's adapter reports two of
        // them.
        await { (home.view!!.findViewById<ViewPager>(R.id.gallery).adapter as AdPageAdapter).getReallyCount() == 2 }
        // The pump is bound on the backend after the grid has loaded, so it can only appear
        // through a refresh.
        addDevice("3")
        val ptr = home.view!!.findViewById<PtrFrameLayout>(R.id.ptr_frame)
        // Waits for the first load's refresh to end so the pull below starts its own.
        await { !ptr.isRefreshing && !ptr.isAutoRefresh }
        ptr.pullDown()
        // cell() waits until the pump's cell is listed, so this also proves the pull reloaded the
        // grid; the pump's temperature field is empty.
        assertEquals("", home.cell("变频水泵 3000").text(R.id.temp))
    }

    @Test
    fun anAdWithLinkTypeOneOpensItsLinkAndTheOtherDoesNothing() {
        loggedInUser()
        val home = openHome().get().deviceHome()
        val gallery = home.view!!.findViewById<ViewPager>(R.id.gallery)
        val ads = gallery.adapter as AdPageAdapter
        // A page can be found by its tag only after the pager has created its view, so the test
        // waits for both conditions.
        await { ads.getReallyCount() == 2 && gallery.findViewWithTag<View>(ads.getData(1)) != null }
        gallery.findViewWithTag<View>(ads.getData(1)).click()
        // Tapping the ad at index 1 starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        gallery.findViewWithTag<View>(ads.getData(0)).click()
        val web = startNext() as AppFragmentActivity
        assertTrue(web.fragment<BaseWebViewFragment>().arguments!!.getString("url")!!.endsWith("/page/ad-1"))
    }

    @Test
    fun addAHeaterOverWifiAndFindItOnTheHomeGrid() {
        loggedInUser()
        // Must run before the Wi-Fi screen reads WifiManager, or the spinner would have no network
        // to preselect.
        connectWifi("fishroom")
        val main = openHome()
        main.get().deviceHome().view!!.findViewById<View>(R.id.navRightIcon).tap()
        // A List destructures through component1..component3, giving the add, Wi-Fi and connection
        // screens in that order.
        val (add, wifi, connection) = chooseHeaterAndEnterPassword()
        assertEquals("fishroom", wifi.findViewById<Spinner>(R.id.spinner).selectedItem)
        assertEquals("智能加热棒 100W", connection.findViewById<TextView>(R.id.navTitle).text.toString())
        await { connection.findViewById<TextView>(R.id.navRightText).text.toString() == "购买" }
        provision(connection)
        assertEquals("添加成功", lastToast())
        // The Wi-Fi screen finishes once the connection screen's result reaches it; the add screen
        // then follows the same way.
        connection.deliverResultTo(wifi)
        assertTrue(wifi.isFinishing)
        wifi.deliverResultTo(add)
        assertTrue(add.isFinishing)
        // The first MainActivity is destroyed and a new one opened, so the asserted temperature
        // comes from a fresh load of the backend's data.
        main.pause().stop().destroy()
        assertEquals("26", openHome().get().deviceHome().cell("智能加热棒 100W").text(R.id.temp))
    }

    @Test
    fun withoutWifiProvisioningFailsAndOffersTheReset() {
        loggedInUser()
        // A WifiInfo with no SSID, which the app reports as not connected.
        connectWifi(null)
        openHome().get().deviceHome().view!!.findViewById<View>(R.id.navRightIcon).tap()
        val connection = chooseHeaterAndEnterPassword()[2]
        assertTrue(ShadowToast.showedToast("未检测到wifi连接"))
        provision(connection)
        assertEquals("连接失败", lastToast())
        // A failed provisioning opens the failure screen, which offers the reset button.
        val reset = startNext() as AppFragmentActivity
        assertEquals("网络配置失败", reset.findViewById<TextView>(R.id.navTitle).text.toString())
        reset.findViewById<View>(R.id.resetBtn).tap()
        assertEquals("开始重置", lastToast())
        assertTrue(reset.isFinishing)
    }

    @Test
    fun theResetPathProvisionsAndAddsTheDeviceToo() {
        loggedInUser()
        connectWifi("fishroom")
        openHome().get().deviceHome().view!!.findViewById<View>(R.id.navRightIcon).tap()
        val (add, wifi, connection) = chooseHeaterAndEnterPassword()
        // The blinking-light row leads to the reset-info screen, which provisions on its own.
        connection.findViewById<View>(R.id.lightStatusView).tap()
        val resetInfo = startNext() as AppFragmentActivity
        assertEquals("设备重置", resetInfo.findViewById<TextView>(R.id.navTitle).text.toString())
        provision(resetInfo)
        assertEquals("添加成功", lastToast())
        resetInfo.deliverResultTo(connection)
        assertTrue(connection.isFinishing)
        connection.deliverResultTo(wifi)
        assertTrue(wifi.isFinishing)
        wifi.deliverResultTo(add)
        assertTrue(add.isFinishing)
        // Exactly one device is bound to the user after the reset path, read straight from the
        // backend.
        assertEquals(1, AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo.size)
    }

    @Test
    fun detailRenamesSwitchesOffMovesWifiAndDeletesTheDevice() {
        loggedInUser()
        addDevice("1")
        connectWifi("newroom")
        val heater = openFromHome("智能加热棒 100W")
        // The heater screen fills its product name from a reply; tapping it before then would open
        // a detail without data.
        await { heater.findViewById<TextView>(R.id.productName).text.isNotEmpty() }
        heater.findViewById<View>(R.id.productName).tap()
        val first = startNext() as AppFragmentActivity
        await { first.findViewById<TextView>(R.id.wifiName).text.toString() == "Wi-Fi网络：home" }
        assertTrue(first.findViewById<TextView>(R.id.detailInfoTextView).text.startsWith("型号：FX-H100\n功率：100W"))

        first.findViewById<View>(R.id.resetDeviceName).tap()
        // dialog() is always the latest dialog, so the empty name is rejected while the same
        // rename dialog stays open for the second try.
        dialog().findViewById<EditText>(R.id.nameEdit).setText("")
        dialog().findViewById<View>(R.id.confirm).tap()
        assertEquals("设备名不能为空", lastToast())
        dialog().findViewById<EditText>(R.id.nameEdit).setText("客厅加热棒")
        dialog().findViewById<View>(R.id.confirm).tap()
        await { lastToast() == "修改成功" }

        first.findViewById<SwitchCompat>(R.id.deviceSwitch).tap()
        // Turning the switch off first asks for confirmation in an AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick()
        await { lastToast() == "设置成功" }
        first.findViewById<View>(R.id.navLeftIcon).tap()
        // After the detail screen closes, its result reaches the heater screen, which then shows
        // the device as switched off.
        first.deliverResultTo(heater)
        assertEquals("已关闭", heater.findViewById<TextView>(R.id.deviceStatusView).text.toString())

        heater.findViewById<View>(R.id.productName).tap()
        // startNextScreen keeps the controller, so the pause and resume below can run on this
        // screen.
        val detailScreen = startNextScreen()
        val detail = detailScreen.get()
        await { detail.findViewById<TextView>(R.id.wifiName).text.isNotEmpty() }
        // The switch reflects the off state that the backend saved above.
        assertFalse(detail.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked)

        detail.findViewById<View>(R.id.deviceSwitchWifi).tap()
        val wifi = startNext() as AppFragmentActivity
        val connection = enterPassword(wifi)
        provision(connection)
        assertEquals("修改成功", lastToast())
        connection.deliverResultTo(wifi)
        wifi.deliverResultTo(detail)
        // A pause and resume of the detail screen; the wait below then expects the new network
        // name.
        detailScreen.pause().resume()
        await { detail.findViewById<TextView>(R.id.wifiName).text.toString() == "Wi-Fi网络：newroom" }
        // The title keeps the name saved by the earlier rename.
        assertEquals("客厅加热棒", detail.findViewById<TextView>(R.id.navTitle).text.toString())

        detail.findViewById<View>(R.id.deleteDeviceBtn).tap()
        dialog().findViewById<View>(R.id.positive).tap()
        // Deleting ends the detail screen only after the reply arrives, hence the wait.
        await { detail.isFinishing }
        assertEquals("删除成功", lastToast())
        detail.deliverResultTo(heater)
        // The heater screen finishes once it receives the detail's result.
        assertTrue(heater.isFinishing)
        assertTrue(AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo.isEmpty())
    }

    @Test
    fun groupsAreAddedRenamedFilledEmptiedAndDeleted() {
        loggedInUser()
        addDevice("1")
        addDevice("3")
        openHome().get().deviceHome().view!!.findViewById<View>(R.id.navRightLeftIcon).tap()
        val groups = startNext() as AppFragmentActivity
        groups.findViewById<View>(R.id.navRightText).tap()
        // The name field is left empty, so the first confirm is rejected with a toast.
        dialog().findViewById<View>(R.id.confirm).tap()
        assertEquals("组名不能为空", lastToast())
        dialog().findViewById<EditText>(R.id.nameEdit).setText("客厅")
        dialog().findViewById<View>(R.id.confirm).tap()
        val list = groups.findViewById<ListView>(R.id.list)
        val row = list.row { it.text(R.id.groupName) == "客厅" }
        // The row's child index is used as its list position, which holds while the list is
        // unscrolled.
        list.performItemClick(row, list.indexOfChild(row), 0)

        val group = startNext() as AppFragmentActivity
        group.findViewById<View>(R.id.modifyGroup).tap()
        dialog().findViewById<EditText>(R.id.nameEdit).setText("卧室")
        dialog().findViewById<View>(R.id.confirm).tap()
        await { group.findViewById<TextView>(R.id.groupName).text.toString() == "卧室" }
        val members = group.findViewById<AbsListView>(R.id.groupDeviceList)
        // The first member cell whose check box is hidden; tapping its image opens the device
        // picker.
        members.row { it.findViewById<View>(R.id.checkStatus).visibility == View.GONE }.findViewById<View>(R.id.deviceImg).tap()

        val pick = startNext() as AppFragmentActivity
        assertEquals("添加设备", pick.findViewById<TextView>(R.id.navTitle).text.toString())
        pick.findViewById<AbsListView>(R.id.groupDeviceList).row { it.text(R.id.title1) == "变频水泵 3000" }
            .findViewById<View>(R.id.deviceImg).tap()
        pick.findViewById<View>(R.id.navRightText).tap()
        await { pick.isFinishing }
        assertEquals("添加成功", lastToast())
        pick.deliverResultTo(group)
        // Ticking the pump's box and pressing the right-hand button removes it from the group.
        members.row { it.text(R.id.title1) == "变频水泵 3000" }.findViewById<CheckBox>(R.id.checkStatus).tap()
        group.findViewById<View>(R.id.navRightText).tap()
        await { group.isFinishing }
        assertEquals("移除成功", lastToast())

        group.deliverResultTo(groups)
        // The group row carries the name given by the earlier rename.
        list.row { it.text(R.id.groupName) == "卧室" }.findViewById<View>(R.id.deleteGroup).tap()
        dialog().findViewById<View>(R.id.confirm).tap()
        await { lastToast() == "删除成功" }
        // Both conditions are awaited, since the toast can show before the list has reloaded.
        await { list.adapter.count == 0 }
    }

    @Test
    fun aGroupCellOnHomeListsItsMembersWhichOpenTheirScreens() {
        loggedInUser()
        addDevice("1")
        // The group's id is read from the reply's first record under USEREQUIPMENTID.
        val groupId = AppApi.addEquipmentGroup("书房").blockingFirst().data!!.dataInfo[0]["USEREQUIPMENTID"].toString()
        val heaterId = AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo[0].userEquipmentId!!
        // blockingFirst waits for the backend, so the membership exists before the home grid
        // loads.
        AppApi.AddEquipmentToGroup(groupId, heaterId).blockingFirst()
        val members = openFromHome("书房")
        assertEquals("书房", members.findViewById<TextView>(R.id.navTitle).text.toString())
        members.findViewById<AbsListView>(R.id.groupDeviceList).row { it.text(R.id.title1) == "智能加热棒 100W" }
            .findViewById<View>(R.id.deviceImg).tap()
        assertTrue((startNext() as AppFragmentActivity).fragment<android.support.v4.app.Fragment>() is HeaterFragment)
    }

    @Test
    fun messagesFromTheMailIconAreListedAndFilteredByKind() {
        loggedInUser()
        addDevice("1")
        openHome().get().deviceHome().view!!.findViewById<View>(R.id.navLeftIcon).tap()
        val messages = startNext() as AppFragmentActivity
        val list = messages.findViewById<ListView>(android.R.id.list)
        // The user with one bound device has four messages on the backend.
        await { list.adapter.count == 4 }
        messages.findViewById<View>(R.id.navRightIcon).tap()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val kinds = popup.contentView.findViewById<ListView>(com.fx.baselibrary.R.id.menu_popup_listview)
        // Picks the kind menu's second entry, passing 1 as both position and id.
        kinds.performItemClick(kinds.row { kinds.indexOfChild(it) == 1 }, 1, 1)
        await { list.adapter.count == 1 }
        // One more frame after the filter applies, so a late reply that restored the full list
        // would fail the check below.
        settle()
        assertEquals(1, list.adapter.count)
        assertTrue(list.row { true }.text(R.id.titleView).endsWith("网络连接中断"))
        list.performItemClick(list.row { true }, 0, 0)
        assertTrue((startNext() as AppFragmentActivity).fragment<android.support.v4.app.Fragment>() is BaseWebViewFragment)
    }

    @Test
    fun reusedCellsShowTheirOwnDevicesPictureAndCheck() {
        val app = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(app)
        // a picture nothing has cached yet, so its load is still on its way when a cell is reused
        val pictured = DeviceInfo(imageUrl = TestServer.backend.baseUrl().replace("/API/app/", "/upload/group.png?${System.nanoTime()}"))
        val plain = DeviceInfo(imageUrl = "")
        val pick = DeviceListAdapter(app, true).apply { setData(listOf(pictured, plain)) }
        val members = GroupDeviceAdapter(app).apply { setData(listOf(pictured, plain)) }
        // Position 1 holds the plain device; both rows are created there, then reused for position
        // 0.
        val pickRow = pick.getView(1, null, parent)
        val memberRow = members.getView(2, null, parent)!!
        // Rebinding the reused rows to the pictured device starts an image load that is still
        // pending when they are rebound again.
        pick.getView(0, pickRow, parent)
        members.getView(0, memberRow, parent)
        // The box is checked while the row is bound to position 0, so the adapter records position
        // 0, not 1.
        pickRow.findViewById<CheckBox>(R.id.checkStatus).isChecked = true
        memberRow.findViewById<CheckBox>(R.id.checkStatus).isChecked = false
        pick.getView(1, pickRow, parent)
        members.getView(2, memberRow, parent)
        // The check box comes from the adapter's state for position 1, not from what the recycled
        // view last showed.
        assertFalse(pickRow.findViewById<CheckBox>(R.id.checkStatus).isChecked)
        // Keys are positions: only 0 was checked, so the set is {0}.
        assertEquals(setOf(0), pick.getCheckIds()!!.keys)
        val home = DeviceHomeAdapter(app).apply { data += listOf(pictured, plain) }
        val cell = home.onCreateViewHolder(parent, 0).also { home.onBindViewHolder(it, 0) }
        val cellImage = cell.itemView.findViewById<ImageView>(R.id.imageView)
        await { cellImage.drawable is BitmapDrawable }
        // Twenty more frames give every pending picture load time to land; none may replace the
        // icons of rows now bound elsewhere.
        repeat(20) { settle() }
        assertEquals(R.drawable.piture, shadowOf(pickRow.findViewById<ImageView>(R.id.deviceImg).drawable).createdFromResId)
        assertEquals(R.drawable.jia, shadowOf(memberRow.findViewById<ImageView>(R.id.deviceImg).drawable).createdFromResId)
        // Rebinding the home cell to the device without a picture clears the bitmap the pictured
        // device left.
        home.onBindViewHolder(cell, 1)
        assertFalse(cellImage.drawable is BitmapDrawable)
        // Binding the member row to another position leaves the recorded unchecked set at {0}.
        members.getView(1, memberRow, parent)
        assertEquals(setOf(0), members.getUnCheckIds()!!.keys)
    }

    @Test
    fun messageThumbnailsStayWhenRedrawnAndGoWhenTheRowShowsAMessageWithout() {
        loggedInUser()
        addDevice("1")
        val host = openInHost<MessageListFragment>()
        val list = host.findViewById<ListView>(android.R.id.list)
        val messages = host.fragment<MessageListFragment>().listAdapter as MessageAdapter
        // Waits until the list has laid out a row before the adapter is read.
        list.row { true }
        // The items are copied before clear(), which empties the same adapter they come from.
        val shown = (0 until messages.count).map { messages.getItem(it) }
        messages.clear()
        // Prepending a message without a picture shifts each shown message down one row, so
        // recycled rows change content.
        messages.addAll(listOf(Message(title = "系统维护")) + shown)
        val icon = { row: Int -> list.getChildAt(row).findViewById<ImageView>(R.id.iconView).drawable }
        await { list.getChildAt(0).text(R.id.titleView) == "系统维护" && icon(1) is BitmapDrawable }
        repeat(20) { settle() }
        // Row 0 now shows the message without a picture and must not keep a thumbnail left from
        // the row's earlier content.
        assertFalse(icon(0) is BitmapDrawable)
        // Redraws every row; row 1 must keep its thumbnail after the redraw.
        list.invalidateViews()
        settle()
        assertTrue(icon(1) is BitmapDrawable)
    }

    @Test
    fun screensLeftBeforeTheirRepliesArriveDoNotCrash() {
        loggedInUser()
        addDevice("1")
        val main = openHome().get()
        val home = main.deviceHome()
        slowNetwork {
            home.view!!.findViewById<View>(R.id.navRightIcon).tap()
            // The add screen is destroyed while its requests are still held back.
            startNextScreen().pause().stop().destroy()
            home.onPageSelected(0)
            // Switching to the third tab removes the home fragment's view, as the assertion
            // confirms, while its replies are still held back.
            main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(2).click()
            assertNull(home.view)
        }
        // The held replies arrive only now, after their screens are gone.
        settleReplies()
        val heater = openFromHome("智能加热棒 100W")
        await { heater.findViewById<TextView>(R.id.productName).text.isNotEmpty() }
        heater.findViewById<View>(R.id.productName).tap()
        val detail = startNextScreen()
        await { detail.get().findViewById<TextView>(R.id.wifiName).text.isNotEmpty() }
        detail.get().findViewById<View>(R.id.resetDeviceName).tap()
        dialog().findViewById<EditText>(R.id.nameEdit).setText("客厅加热棒")
        slowNetwork {
            dialog().findViewById<View>(R.id.confirm).tap()
            // The rename's reply is held until the detail screen has been destroyed.
            detail.pause().stop().destroy()
        }
        settleReplies()
        // Any exception thrown by a late reply's callback would have been collected by the handler
        // set in setUp.
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun detailWithoutItsDetailsIgnoresTheWifiButtonAndABackedOutSwitchTurnsBackOn() {
        loggedInUser()
        addDevice("1")
        val heater = openFromHome("智能加热棒 100W")
        await { heater.findViewById<TextView>(R.id.productName).text.isNotEmpty() }
        lateinit var failed: AppFragmentActivity
        offline {
            heater.findViewById<View>(R.id.productName).tap()
            // The detail screen opens while every reply fails, so it has no device details.
            failed = startNext() as AppFragmentActivity
        }
        failed.findViewById<View>(R.id.deviceSwitchWifi).tap()
        // Without details the Wi-Fi button starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val switch = failed.findViewById<SwitchCompat>(R.id.deviceSwitch)
        switch.tap()
        // Backing out of the confirmation must return the switch to on.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed()
        settle()
        assertTrue(switch.isChecked)
    }

    @Test
    fun failedRequestsAreReportedAndTheSavingDialogCloses() {
        loggedInUser()
        addDevice("1")
        val heaterId = AppApi.GetUserEquipment().blockingFirst().data!!.dataInfo[0].userEquipmentId
        val group = AppApi.addEquipmentGroup("书房").blockingFirst().data!!.dataInfo[0]["USEREQUIPMENTID"].toString()
        val args = Bundle().apply {
            putInt("editable", 1)
            // The group is passed as device data under its own id.
            putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, DeviceInfo(userEquipmentId = group))
        }
        val pick = openInHost<DevicesListFragment>(args)
        pick.findViewById<AbsListView>(R.id.groupDeviceList).row { true }
        // The exception message thrown in offline is what the toast shows.
        offline { pick.findViewById<View>(R.id.navRightText).tap() }
        assertEquals("网络不可用", lastToast())
        pick.findViewById<View>(R.id.navRightText).tap()
        // With the network back and no device ticked, the picker asks for a selection and stays
        // open.
        await { lastToast() == "请选择设备" }
        assertFalse(pick.isFinishing)
        offline { openInHost<DevicesListFragment>(args) }
        // Opening the picker while offline must not leave its loading dialog showing.
        assertFalse(dialog().isShowing)

        connectWifi("fishroom")
        val connection = openInHost<DeviceConnectionFragment>(Bundle().apply {
            putSerializable(DeviceConnectionFragment.INFO, DeviceInfo(id = "1", userEquipmentId = heaterId))
            putBoolean(DeviceConnectionFragment.RESET, true)
            putStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY, arrayOf("fishroom", "18:FE:34:A1:B2:C3", "12345678", "1"))
        })
        // With replies failing, provisioning reports the failure toast and closes its progress
        // dialog.
        offline { provision(connection) }
        assertEquals("修改失败", lastToast())
        assertFalse(dialog().isShowing)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun setUpScreensWithoutADeviceOrForAnUnknownModelDoNotCrash() {
        loggedInUser()
        // With no arguments the reset-info screen finishes itself at once.
        assertTrue(openInHost<DeviceResetInfoFragment>(Bundle()).isFinishing)
        // Model 99 is not among the ids addDevice lists; settleReplies then lets its lookups
        // finish before crashes is checked.
        openInHost<DeviceConnectionFragment>(Bundle().apply { putSerializable(DeviceConnectionFragment.INFO, DeviceInfo(id = "99")) })
        settleReplies()
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** Every reply fails to come through while [block] runs, as on a lost connection. */
    private fun offline(block: () -> Unit) {
        // registerTypeHierarchyAdapter covers BaseResult and each subclass, so every reply parsed
        // through AppApiManager.gson throws while block runs.
        AppApiManager.gson = GsonBuilder().registerTypeHierarchyAdapter(BaseResult::class.java,
            JsonDeserializer<Any> { _, _, _ -> throw JsonParseException("网络不可用") }).create()
        try {
            block()
            // The replies are drained inside the try, so they are parsed while the failing Gson is
            // still installed.
            settleReplies()
        } finally {
            // A new default Gson is installed in finally even when block throws.
            AppApiManager.gson = Gson()
        }
    }

    /** Waits for every reply and runs a frame: with frames paused, a pending layout holds replies back until one. */
    private fun settleReplies() {
        // Replies are posted to the main looper, so one frame after waiting lets them run.
        waitForReplies()
        settle()
    }

    /** Holds every request back until [block] has run, as on a slow network. */
    private fun slowNetwork(block: () -> Unit) {
        val gate = CountDownLatch(1)
        // Each scheduled task is wrapped. Worker threads have no Looper and block on the gate,
        // while tasks run on the main thread go ahead.
        RxJavaPlugins.setScheduleHandler { task -> Runnable { if (Looper.myLooper() == null) gate.await(); task.run() } }
        try {
            block()
        } finally {
            // The handler is cleared before the gate opens, so new tasks run unwrapped; tasks
            // already waiting resume once the count reaches zero.
            RxJavaPlugins.setScheduleHandler(null)
            gate.countDown()
        }
    }

    /** From the add button: picks the first heater model and enters the Wi-Fi password; the three screens. */
    private fun chooseHeaterAndEnterPassword(): List<AppFragmentActivity> {
        val add = startNext() as AppFragmentActivity
        assertEquals("选择设备", add.findViewById<TextView>(R.id.navTitle).text.toString())
        val models = add.findViewById<ExpandableListView>(R.id.expandedList)
        // The model list's rows are AppPreference views and are matched by their title text.
        val heater = models.row { (it as? AppPreference)?.titleView?.text == "智能加热棒 100W" }
        models.performItemClick(heater, models.indexOfChild(heater), 0)
        val wifi = startNext() as AppFragmentActivity
        return listOf(add, wifi, enterPassword(wifi))
    }

    private fun enterPassword(wifi: AppFragmentActivity): AppFragmentActivity {
        assertEquals("选择设备工作Wi-Fi", wifi.findViewById<TextView>(R.id.navTitle).text.toString())
        // Only the password is entered; the network comes from the spinner's preselection.
        wifi.findViewById<EditText>(R.id.wifiPassword).setText("12345678")
        wifi.findViewById<View>(R.id.next).tap()
        return startNext() as AppFragmentActivity
    }

    /** Ticks the blinking-light box and runs ESP-Touch until the screen reports an outcome. */
    private fun provision(screen: AppFragmentActivity) {
        // The toast shown before the taps is kept, so the wait ends only on a new, non-null one.
        val before = lastToast()
        screen.findViewById<CheckBox>(R.id.checkbox).tap()
        screen.findViewById<View>(R.id.next).tap()
        await { lastToast() != before && lastToast() != null }
    }
}

// ---- helpers shared with HeaterTest -------------------------------------------------------------

/**
 * Robolectric's choreographer paused: frames come only as the clock moves (await, settle), so an
 * endless animation, such as a progress spinner left showing, cannot keep the looper from idling.
 */
internal fun pauseFrames() = ShadowChoreographer.setPaused(true)

/**
 * Undoes pauseFrames; tearDown calls it so the global choreographer state does not leak into other
 * tests.
 */
internal fun resumeFrames() = ShadowChoreographer.setPaused(false)

/** One 16 ms frame of the main looper: posted work, replies and a layout pass. */
internal fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

/** Runs frames until the condition holds (at most about 8 s of app time). */
internal fun await(condition: () -> Boolean) {
    // 500 frames of 16 ms come to 8 s of app time. The 2 ms sleep lets background threads progress
    // in real time, about 1 s in all.
    repeat(500) {
        settle()
        if (condition()) return
        Thread.sleep(2)
    }
    // Throws IllegalStateException, failing the test with this message.
    error("condition not met in time")
}

/** Binds a device of this model (1, 2 heaters, 3 pump, 4, 5 lamps) to the logged-in user, on Wi-Fi "home". */
internal fun addDevice(modelId: String) {
    // check throws IllegalStateException when the backend's reply is not a success.
    check(AppApi.addUserEquipment(modelId, "18fe34a1b2c3", "home").blockingFirst().success())
}

/**
 * MainActivity as the app shows it, on its first tab (the device home). Animations are off, as on a
 * test device: the pull-down header moves at once.
 */
internal fun openHome(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // setup() runs the activity to resumed, but the home fragment can attach on a later frame,
        // so the helper polls for it.
        await { it.get().supportFragmentManager.fragments.any { f -> f is DeviceHomeFragment } }
        it.get().deviceHome().view!!.findViewById<PtrFrameLayout>(R.id.ptr_frame).run {
            // Zero close durations make the pull-down header snap shut within a frame.
            setDurationToClose(0)
            setDurationToCloseHeader(0)
        }
    }

/**
 * first throws NoSuchElementException when no DeviceHomeFragment is attached.
 */
internal fun MainActivity.deviceHome(): DeviceHomeFragment =
    supportFragmentManager.fragments.first { it is DeviceHomeFragment } as DeviceHomeFragment

/** The home grid's cell titled [name], once loaded. */
internal fun DeviceHomeFragment.cell(name: String): View =
    view!!.findViewById<RecyclerView>(R.id.mListView).row { it.text(R.id.titleView) == name }

/** Taps the home grid cell titled [name] and returns the screen it opens. */
internal fun openFromHome(name: String): AppFragmentActivity {
    // Opens a new MainActivity each time rather than reusing one a test already holds.
    openHome().get().deviceHome().cell(name).tap()
    return startNext() as AppFragmentActivity
}

/** The first child matching, waiting until the list shows one. */
internal fun ViewGroup.row(match: (View) -> Boolean): View {
    var found: View? = null
    await {
        // The children are re-read on every frame, since the list may gain, drop or recycle them
        // between polls.
        found = (0 until childCount).map { getChildAt(it) }.firstOrNull(match)
        found != null
    }
    // await fails the test before this line runs if no child ever matched, so found is set here.
    return found!!
}

internal fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** A user's tap: only on a view that is shown. */
internal fun View.tap() {
    // isShown requires the view and each ancestor to be visible and attached to a window.
    assertTrue("not shown: $this", isShown)
    performClick()
    // One frame runs the work the click posted, such as starting a screen or showing a dialog.
    settle()
}

internal fun dialog(): Dialog = ShadowDialog.getLatestDialog()

/** Like startNext, keeping the controller to move the screen through its lifecycle. */
internal fun startNextScreen(): ActivityController<AppFragmentActivity> {
    // Consumes the start request from the application shadow and builds that screen with its own
    // intent.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no activity was started")
    return Robolectric.buildActivity(AppFragmentActivity::class.java, intent).setup()
}

/** Android's Wi-Fi connection as WifiManager reports it; a null SSID means not connected. */
internal fun connectWifi(ssid: String?) {
    // A fresh WifiInfo with no SSID; without a name it stays that way.
    val info = ShadowWifiInfo.newInstance()
    if (ssid != null) {
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("18:FE:34:A1:B2:C3")
    }
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    // WifiManager returns this connection info from then on.
    shadowOf(wifi).setConnectionInfo(info)
}

/** A finger drawn down the view, as for pull-to-refresh. */
internal fun View.pullDown() {
    // All events share down time t; the positions give a 600 px drag, from y 10 to 610.
    val t = SystemClock.uptimeMillis()
    val x = width / 2f
    dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
    // Ten moves 16 ms apart, each 60 px lower than the last.
    for (i in 1..10) dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10f + i * 60, 0))
    // The release comes at 200 ms, at the bottom of the drag.
    dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610f, 0))
    settle()
}
