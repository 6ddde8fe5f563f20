/*
 * Robolectric tests of the black-and-white rating tab: a photo is picked, cropped and sent for
 * calculation, and the result can be saved, listed in pages, ranked, opened, shared to WeChat and
 * deleted. Photos are real JPEG bytes drawn with native graphics, and extra saved records are made
 * through AppApi directly by seed. The main activity controller lives in main, which heiBaiTab
 * sets and grid, cell, answer and calculate read, so a test opens the tab before using them.
 * Activity results are handed back by hand through Robolectric's shadows, and the last tests check
 * duplicate reloads, repeated page requests and a screen destroyed before its reply.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.fragment
import com.fx.fish.hostOf
import com.fx.fish.idle
import com.fx.fish.installWeChat
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.sentToWeChat
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.crop.CropImageActivity
import com.fx.fish.waitFor
import com.fx.fish.waitForReplies
import com.fx.fish.widget.AppPreference
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeiBaiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reading it before heiBaiTab has set it throws UninitializedPropertyAccessException.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun login() {
        loggedInUser()
    }

    /** A JPEG of [color] with a white band along its top fifth, as a gallery hands it over. */
    private fun photoBytes(color: Int): ByteArray {
        // The white band covers rows 0 to 30 of 150, one fifth of the height; the other four
        // fifths keep the given colour.
        val bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        Canvas(bitmap).drawRect(0f, 0f, 200f, 30f, Paint().apply { setColor(Color.WHITE) })
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun photo(color: Int): Uri =
        Uri.fromFile(File(app.cacheDir, "photo${System.nanoTime()}.jpg").apply { writeBytes(photoBytes(color)) })

    /** Saved results made as another session would, through the app's API. */
    private fun seed(count: Int, color: Int = Color.BLACK) = repeat(count) {
        // Each calculation returns a record id, and AddCalculateRecord then saves that record, as
        // the save button would.
        val id = AppApi.calBlackWhite(Base64.encodeToString(photoBytes(color), Base64.DEFAULT)).blockingFirst().data!!.dataInfo[0].id!!
        AppApi.AddCalculateRecord(id).blockingFirst()
    }

    /** The 算黑白 tab's view, its first page of [results] loaded (none: the empty hint shows). */
    private fun heiBaiTab(results: Int = 0): View {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Child 2 of the bottom tab bar is the third tab, the one whose fragment is looked up
        // next.
        main.get().findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(2).click()
        val tab = main.get().supportFragmentManager.fragments.first { it is HeiBaiHomeFragment }.view!!
        // With zero results the count is already 0 before any reply, so the empty view must also
        // be shown before the wait ends.
        waitFor { grid().adapter!!.itemCount == results && (results > 0 || tab.findViewById<View>(R.id.emptyView).isShown) }
        return tab
    }

    /**
     * The fragment is looked up on each call, so the grid stays current after the activity pauses
     * and resumes.
     */
    private fun grid() = main.get().supportFragmentManager.fragments.first { it is HeiBaiHomeFragment }
        .view!!.findViewById<RecyclerView>(R.id.mListView)

    /**
     * idle lets the RecyclerView lay out first; a position that is not on screen has no holder and
     * the !! throws.
     */
    private fun cell(i: Int): View = grid().also { idle() }.findViewHolderForAdapterPosition(i)!!.itemView

    /** Hands the activity that the tab started last its answer, as Android would. */
    private fun answer(code: Int, data: Intent?) {
        // nextStartedActivity removes the intent it returns, so each answer uses up one recorded
        // start.
        shadowOf(main.get()).receiveResult(shadowOf(app).nextStartedActivity, code, data)
        idle()
    }

    /** Camera icon, the gallery's photo, the crop confirmed: the result screen that opens. */
    private fun calculate(photo: Uri): AppFragmentActivity {
        heiBaiTab().findViewById<View>(R.id.navLeftIcon).click()
        answer(Activity.RESULT_OK, Intent().setData(photo))
        // peek leaves the crop intent queued, so the answer two lines down takes it as the
        // activity to reply to.
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, shadowOf(app).peekNextStartedActivity()).setup().get()
        crop.findViewById<View>(R.id.crop_done).click()
        answer(shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The result screen starts only after the calculation reply, so the wait comes before
        // startNext.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return startNext() as AppFragmentActivity
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for a result screen opened from a list to show its record. */
    private fun loaded(shown: Activity) = waitFor { shown.text(R.id.heiView).isNotEmpty() }
    /**
     * For example "83%" becomes 83.
     */
    private fun percent(text: String) = text.removeSuffix("%").toInt()

    @Test
    fun calculatesTheBlackAndWhiteRatesOfAPickedAndCroppedPhoto() {
        val result = calculate(photo(Color.BLACK))
        assertEquals("计算成功", lastToast())
        // The black photo must rate above 80 black, and the two rates must add up to 100.
        assertTrue(percent(result.text(R.id.heiView)) > 80)
        assertEquals(100, percent(result.text(R.id.heiView)) + percent(result.text(R.id.baiView)))
        assertEquals("白：" + result.text(R.id.baiView), result.text(R.id.photoTagView))
        // An unsaved result shows the save controls and hides the rank, the reverse of a saved
        // record opened from the list.
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.saveContainer).visibility)
        assertEquals(View.INVISIBLE, result.findViewById<View>(R.id.rankView).visibility)
    }

    @Test
    fun savedResultShowsInMyResults() {
        val result = calculate(photo(Color.BLACK))
        result.findViewById<View>(R.id.saveView).click()
        waitFor { lastToast() == "保存成功" }
        assertTrue(result.findViewById<View>(R.id.shareView).isEnabled)
        result.findViewById<View>(R.id.continueView).click()
        assertTrue(result.isFinishing)
        // The pause and resume are expected to reload the tab's first page, which must now hold
        // the saved result.
        main.pause().resume()
        waitFor { grid().adapter!!.itemCount == 1 }
        assertFalse((grid().parent as View).findViewById<View>(R.id.emptyView).isShown)
        assertEquals("白：" + result.text(R.id.baiView), cell(0).findViewById<TextView>(R.id.whiteRateView).text.toString())
    }

    @Test
    fun myResultsLoadTheNextPageAtTheEnd() {
        seed(13)
        // With 13 records and 12 shown, the first page holds 12 and one is left for the next page.
        heiBaiTab(12)
        grid().smoothScrollToPosition(11)
        // Three seconds of main-looper time let the smooth scroll reach the last row, where the
        // next page is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { grid().adapter!!.itemCount == 13 }
    }

    @Test
    fun tappedResultShowsWithItsRankAndLongPressDeletesIt() {
        seed(1)
        heiBaiTab(1)
        cell(0).click()
        val shown = startNext().also { loaded(it) }
        // A saved record shows its rank title and hides the save controls.
        assertTrue(shown.findViewById<AppPreference>(R.id.rankView).titleView.text.startsWith("本月排名"))
        assertEquals(View.INVISIBLE, shown.findViewById<View>(R.id.saveContainer).visibility)
        cell(0).performLongClick()
        // The latest dialog is the confirmation from the long press; its positive button deletes.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive).click()
        waitFor { lastToast() == "删除成功" && grid().adapter!!.itemCount == 0 }
    }

    @Test
    fun rankingListsSavedResultsAndOpensOne() {
        seed(1, Color.WHITE)
        heiBaiTab(1)
        cell(0).click()
        val shown = startNext().also { loaded(it) }
        // The rank is the number after the title's prefix and counts from 1.
        val rank = shown.findViewById<AppPreference>(R.id.rankView).titleView.text.removePrefix("本月排名").toString().toInt()
        shown.findViewById<View>(R.id.rankView).click()
        val list = startNext().findViewById<ListView>(android.R.id.list)
        // The ranking may arrive in pages, so the wait lasts until it holds at least rank rows.
        waitFor { (list.adapter?.count ?: 0) >= rank }
        // Position rank - 1 is the record's row; for rank 3 it is position 2.
        val row = list.adapter.getView(rank - 1, null, list).findViewById<TextView>(R.id.infoView).text.toString()
        // The row must begin with the rank padded by two spaces on each side and end with the
        // white and black rates of the result screen.
        assertTrue(row.startsWith("  $rank  ") && row.endsWith(" 白${shown.text(R.id.baiView)} 黑${shown.text(R.id.heiView)}"))
        list.performItemClick(null, rank - 1, 0)
        assertEquals(shown.text(R.id.baiView), startNext().also { loaded(it) }.text(R.id.baiView))
    }

    @Test
    fun sharesASavedResultToWeChat() {
        installWeChat()
        val result = calculate(photo(Color.BLACK))
        result.findViewById<View>(R.id.saveView).click()
        waitFor { lastToast() == "保存成功" }
        result.findViewById<View>(R.id.shareView).click()
        // Item 0 of the share dialog is expected to send to a chat session.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val req = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals("颜值不光是帅哥美女，鱼也可以有", req.message.title)
        assertEquals("我的皇冠黑白颜值达到${result.text(R.id.baiView)}，你也来智鱼app试试吧", req.message.description)
        assertTrue((req.message.mediaObject as WXWebpageObject).webpageUrl.contains("/page/share-"))
    }

    @Test
    fun failedPickShowsItsMessageAndCancelledCropUploadsNothing() {
        val camera = heiBaiTab().findViewById<View>(R.id.navLeftIcon)
        camera.click()
        answer(Activity.RESULT_OK, null) // the camera came back without a picture
        assertEquals("图片选取失败", lastToast())
        camera.click()
        answer(Activity.RESULT_OK, Intent().setData(photo(Color.BLACK)))
        // This cancel answers the crop screen and uses up its intent, so the check below sees only
        // what started after it.
        answer(Activity.RESULT_CANCELED, null)
        // No result screen is started, so nothing was sent for calculation.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun twoReloadsAtOnceShowTheFirstPageOnce() {
        seed(13)
        heiBaiTab(12)
        // Two pause and resume cycles start reloads that overlap; the first page must still appear
        // once, 12 rows and not 24.
        main.pause().resume().pause().resume()
        waitForReplies()
        assertEquals(12, grid().adapter!!.itemCount)
    }

    @Test
    fun rankingAsksForAPageStillOnItsWayOnce() {
        seed(11)
        // The ranking is hosted on its own; 11 records fill a first page of 10 and leave one for
        // the next.
        val list = openInHost<HeibaiRankFragment>().findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter?.count == 10 }
        // Selecting row 9 puts the list at its last loaded row, where an idle scroll asks for the
        // next page.
        list.setSelection(9)
        idle()
        // The ListView keeps its listener in the field mOnScrollListener, read by reflection so
        // the idle event can be sent by hand.
        val scroll = ReflectionHelpers.getField<AbsListView.OnScrollListener>(list, "mOnScrollListener")
        // Two idle events in a row, before any reply, must still load the next page only once,
        // checked by the ids being unique.
        repeat(2) { scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE) }
        waitForReplies()
        val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as HeiBaiResult).id }
        assertTrue(ids.size > 10)
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun resultLeftBeforeItsRecordArrivesTakesNoRecord() {
        // The record is calculated but not saved, and its id is passed in the bundle under
        // RECORD_KEY.
        val id = AppApi.calBlackWhite(Base64.encodeToString(photoBytes(Color.BLACK), Base64.DEFAULT)).blockingFirst().data!!.dataInfo[0].id!!
        val shown = hostOf<HeiBaiResultFragment>(Bundle().apply { putString(HeiBaiResultFragment.RECORD_KEY, id) }).create().start()
        val result = shown.get().fragment<HeiBaiResultFragment>()
        // Stop and destroy run before waitForReplies, so the reply comes after the fragment is
        // gone and must not be stored in data.
        shown.stop().destroy() // before the reply is handled
        waitForReplies()
        assertNull(result.data)
    }
}
