/*
 * Robolectric tests for the question pages: the category tab, search, a question's detail with
 * comments, replies and likes, favourites, sharing, and help articles. Small helpers build
 * MainActivity and pick a tab, open QuestionDetailFragment in a host and wait for its info line,
 * and type into the edit field and press the keyboard's action key. Every test starts logged in,
 * and results are awaited with waitFor on adapter contents or on lastToast, because replies from
 * the server arrive asynchronously.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.widget.tabLayout.MainBottomTabLayout
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.fragment
import com.fx.fish.idle
import com.fx.fish.installWeChat
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.openInHost
import com.fx.fish.sentToWeChat
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.waitFor
import com.fx.fish.waitForReplies
import com.fx.fish.widget.BadgeView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class QuestionTest {
    @Before
    fun login() {
        loggedInUser()
    }

    /**
     * Each call builds a new MainActivity, so tests never share a tab's state. idle() runs the
     * pending main-looper work after the tab click.
     */
    private fun mainTab(index: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<MainBottomTabLayout>(R.id.mainTab).getChildAt(index).click()
        idle()
        return main
    }

    /** The 养鱼须知 tab's view, its categories loaded. */
    private fun bookTab(): View {
        // Child 1 of the tab layout holds BookHomeFragment. Its category tabs are added only after
        // they load, hence the wait.
        val book = mainTab(1).supportFragmentManager.fragments.first { it is BookHomeFragment }.view!!
        waitFor { book.findViewById<LinearLayout>(R.id.tabContainer).childCount > 0 }
        return book
    }

    /**
     * entry is a view id on the user-centre tab (child 5). The click is expected to start the
     * activity that startNext returns.
     */
    private fun fromUserCentre(entry: Int): Activity {
        mainTab(5).findViewById<View>(entry).click()
        return startNext().also { idle() }
    }

    /**
     * The info line is filled only once the question has loaded, so an empty info line means the
     * detail is not ready.
     */
    private fun detail(id: String) = openInHost<QuestionDetailFragment>(Bundle().apply { putString(QuestionDetailFragment.ID, id) })
        .also { a -> waitFor { a.findViewById<TextView>(R.id.info).text.isNotEmpty() } }

    /**
     * row() asks the adapter for a new view with no convertView, so it shows the current data but
     * is not the view laid out in the list; clicks in the tests go to these detached rows. texts()
     * collects one TextView's text from every row, in adapter order.
     */
    private fun ListView.row(i: Int): View = adapter.getView(i, null, this)
    private fun ListView.texts(id: Int) = (0 until adapter.count).map { row(it).findViewById<TextView>(id).text.toString() }
    /** Types into the screen's edit field and presses the keyboard's action key. */
    private fun Activity.send(text: String, action: Int = EditorInfo.IME_ACTION_DONE) {
        val edit = findViewById<EditText>(R.id.edit)
        edit.setText(text)
        edit.requestFocus()
        shadowOf(this).setCurrentFocus(edit) // Robolectric's activity does not follow the focus itself
        edit.onEditorAction(action)
        // idle() runs the work the editor action posted, such as the request being sent and the
        // field being cleared.
        idle()
    }

    @Test
    fun browsesQuestionsByCategoryAndOpensOne() {
        val book = bookTab()
        val tabs = book.findViewById<LinearLayout>(R.id.tabContainer)
        assertEquals(listOf("新手入门", "水质管理", "疾病防治"), (0..2).map { (tabs.getChildAt(it) as TextView).text.toString() })
        val list = book.findViewById<ListView>(R.id.mListView)
        // The first category's questions are expected without clicking any tab, so the first tab
        // is selected by default.
        waitFor { list.texts(R.id.questionTitle) == listOf("新缸如何开缸养水？", "每天喂几次鱼合适？") }
        tabs.getChildAt(2).click()
        waitFor { list.texts(R.id.questionTitle) == listOf("鱼身上长白点怎么办？", "鱼浮头是什么原因？") }
        assertTrue(list.texts(R.id.questionSubTitle)[0].endsWith("评论"))
        // This opens the second row, which the following wait confirms by the detail title.
        list.performItemClick(null, 1, 1)
        val detail = startNext()
        waitFor { detail.findViewById<TextView>(R.id.titleView).text.toString() == "鱼浮头是什么原因？" }
    }

    @Test
    fun searchListsMatchingTitlesAndNothingForNoMatch() {
        bookTab().findViewById<View>(R.id.navRightIcon).click()
        val search = startNext().also { idle() }
        val list = search.findViewById<ListView>(R.id.mListView)
        // The search screen responds to IME_ACTION_SEARCH, unlike the detail screens, which use
        // the default IME_ACTION_DONE.
        search.send("换水", EditorInfo.IME_ACTION_SEARCH)
        waitFor { list.texts(R.id.questionTitle) == listOf("换水多少比较合适？", "鱼浮头是什么原因？") }
        search.send("珊瑚", EditorInfo.IME_ACTION_SEARCH)
        // The second search matches nothing, and the adapter empties rather than keeping the
        // previous results.
        waitFor { list.adapter.count == 0 }
        assertEquals("没有搜索结果", search.findViewById<TextView>(R.id.emptyView).text.toString())
    }

    @Test
    fun readsAQuestionAndCommentsOnIt() {
        val host = detail("2")
        assertEquals("每天喂几次鱼合适？", host.findViewById<TextView>(R.id.navTitle).text.toString())
        assertTrue(shadowOf(host.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/page/question-2"))
        // The comment count is the second part of the info text split on two spaces, without its
        // "评论" suffix; for example "x  5评论" gives 5.
        val count = host.findViewById<TextView>(R.id.info).text.split("  ")[1].removeSuffix("评论").toInt()
        host.send("每天一次就够")
        waitFor { lastToast() == "评论成功" }
        // A successful send clears the edit field.
        assertEquals("", host.findViewById<EditText>(R.id.edit).text.toString())
        // A second detail screen for the same question shows the count plus one on its message
        // badge.
        assertEquals("${count + 1}", detail("2").findViewById<BadgeView>(R.id.messageBadge).text.toString())
    }

    @Test
    fun likesAndRepliesToAComment() {
        val host = detail("4")
        host.send("二十六度可以吗")
        waitFor { lastToast() == "评论成功" }
        host.findViewById<View>(R.id.message).click()
        val replies = startNext()
        val list = replies.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter.count == 1 }
        val row = list.row(0)
        assertEquals("二十六度可以吗", row.findViewById<TextView>(R.id.content).text.toString())
        // The like count is re-read from new rows, because the row clicked here is not refreshed
        // in place.
        row.findViewById<View>(R.id.likeContainer).click()
        waitFor { list.texts(R.id.likeCountView) == listOf("1") }
        row.findViewById<View>(R.id.replyView).click()
        // The sync box is shown once reply mode starts, and it is checked before the reply is
        // sent.
        replies.findViewById<CheckBox>(R.id.syncView).apply { assertEquals(View.VISIBLE, visibility) }.isChecked = true
        replies.send("可以")
        waitFor { lastToast() == "回复成功" && list.adapter.count == 2 }
        // After replying, the reply comes first, followed by the comment it answers.
        assertEquals(listOf("可以", "二十六度可以吗"), list.texts(R.id.content))
        // The original comment, now in the second row, shows a reply count of 1.
        assertEquals("1", list.texts(R.id.replyCountView)[1])
    }

    @Test
    fun favourButtonTogglesTheFavourite() {
        val favor = detail("1").findViewById<ImageView>(R.id.favor)
        favor.click()
        // The star's drawable switches between favor_icon_selected and favor_icon, matched by the
        // resource each was created from.
        waitFor { lastToast() == "收藏成功" && shadowOf(favor.drawable).createdFromResId == R.drawable.favor_icon_selected }
        favor.click()
        waitFor { lastToast() == "取消收藏" && shadowOf(favor.drawable).createdFromResId == R.drawable.favor_icon }
    }

    @Test
    fun favouritesFromTheUserCentreOpenAndAreRemovedByLongPress() {
        detail("3").findViewById<View>(R.id.favor).click()
        waitFor { lastToast() == "收藏成功" }
        val list = fromUserCentre(R.id.favorite).findViewById<ListView>(android.R.id.list)
        // The adapter is null until the list loads, hence the safe call.
        waitFor { list.adapter?.count == 1 }
        assertEquals(listOf("换水多少比较合适？"), list.texts(R.id.questionTitle))
        list.row(0).click()
        val opened = startNext()
        waitFor { opened.findViewById<TextView>(R.id.titleView).text.toString() == "换水多少比较合适？" }
        // A long press opens a confirmation dialog, and its positive button removes the favourite.
        list.row(0).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive).click()
        waitFor { lastToast() == "取消收藏" && list.adapter.count == 0 }
    }

    @Test
    fun sharesAQuestionToWeChat() {
        val share = detail("5").findViewById<View>(R.id.navRightIcon)
        assertTrue(share.isShown)
        share.click()
        // Item 0 is chosen before WeChat is installed, so the request fails and only a log line
        // shows the attempt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertTrue(ShadowLog.getLogs().any { it.msg == "sendReq failed for wechat app signature check failed" })
        installWeChat()
        share.click()
        // Once WeChat is installed, item 1 sends the request, and it goes to the timeline scene.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val req = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene)
        assertEquals("鱼身上长白点怎么办？", req.message.description)
        // The shared link points at the same question page that the detail web view loads.
        assertTrue((req.message.mediaObject as WXWebpageObject).webpageUrl.endsWith("/page/question-5"))
    }

    @Test
    fun helpArticlesFromTheUserCentreOpenInTheWebView() {
        val list = fromUserCentre(R.id.help).findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter?.count == 3 }
        assertEquals(listOf("如何添加设备？", "设备连接失败怎么办？", "如何修改密码？"), list.texts(R.id.titleView))
        // The second help row opens the page whose URL ends in help-2.
        list.performItemClick(list.row(1), 1, 1)
        val page = startNext() as AppFragmentActivity
        idle()
        assertTrue(shadowOf(page.fragment<BaseWebViewFragment>().view as WebView).lastLoadedUrl.endsWith("/page/help-2"))
    }

    @Test
    fun blankCommentIsNotSentAndACommentIsLikedOnce() {
        val host = detail("6")
        // Whitespace-only input clears the field but sends nothing, so no toast appears.
        host.send("   ")
        assertEquals("", host.findViewById<EditText>(R.id.edit).text.toString())
        assertEquals(null, lastToast())
        host.send("先加强增氧")
        waitFor { lastToast() == "评论成功" }
        host.findViewById<View>(R.id.message).click()
        val list = startNext().findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter.count == 1 }
        list.row(0).findViewById<View>(R.id.likeContainer).click()
        waitFor { list.texts(R.id.likeCountView)[0] == "1" }
        // A second like on the same comment must leave the count at 1.
        list.row(0).findViewById<View>(R.id.likeContainer).click()
        waitForReplies() // a refused like shows nothing
        assertEquals("1", list.texts(R.id.likeCountView)[0])
    }

    @Test
    fun aRowReusedForACommenterWithoutAPhotoShowsTheDefaultAvatar() {
        // A comment without a photo is posted first. The user then gets a photo and posts a second
        // comment, which the list shows in row 0.
        AppApi.AddComment("3", "没有头像").blockingFirst()
        loggedInUser()
        // An 8×8 black PNG is encoded in Base64 as the photo content sent with UpdateUserInfo.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        AppApi.UpdateUserInfo(PhotoContent = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).blockingFirst()
        AppApi.AddComment("3", "有头像").blockingFirst()
        val list = openInHost<ReplyListFragment>(Bundle().apply { putString(ReplyListFragment.QUESTION_ID_KEY, "3") })
            .findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter.count >= 2 }
        val row = list.row(0)
        val avatar = row.findViewById<ImageView>(R.id.avatarView)
        // Each pass advances the paused looper by 50 ms, until row 0's avatar holds a drawable not
        // created from ic_launcher, that is, the loaded photo.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); avatar.drawable != null && shadowOf(avatar.drawable).createdFromResId != R.mipmap.ic_launcher }
        // Binding position 1, the comment without a photo, into the same row view must reset the
        // avatar to ic_launcher instead of leaving the earlier photo.
        list.adapter.getView(1, row, list)
        assertEquals(R.mipmap.ic_launcher, shadowOf(avatar.drawable).createdFromResId)
    }
}
