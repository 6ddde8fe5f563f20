/*
 * Shows one question's detail, looked up by the id passed in the fragment arguments. It fills the
 * host activity's nav bar, the text fields, the comment badge, the favor icon and a WebView. From
 * the screen the user can post a comment through the keyboard's done action, mark it as a
 * favorite, open the reply list, or share the page to WX chat or timeline. Data is fetched again
 * on every onResume, so coming back from the reply list shows fresh counts. Listeners are set only
 * when an id is present; with no id the host activity is finished.
 */
package com.fx.fish.fragment

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.QuestionDetail
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.SoftHideKeyBoardUtil
import com.fx.fish.utils.Utils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.question_detail_layout.*

class QuestionDetailFragment : BaseFragment() {
    // Argument key that holds the question id; questionId, toReply, onFavor and onMessageClick all
    // read it.
    companion object {
        val ID = "id"
    }

    // Read from the arguments once, on first access; it is null or empty when the caller passed no
    // id.
    private val questionId: String? by lazy {
        arguments.getString(ID)
    }


    override fun onCreateView(
        inflater: LayoutInflater?, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.question_detail_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SoftHideKeyBoardUtil.assistActivity(activity)
        if (!questionId.isNullOrEmpty()) {
            // On the done action the keyboard is hidden and the text is sent with toReply;
            // returning true consumes the action, while every other action returns false and is
            // left to the default handling.
            edit.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //隐藏键盘
                    val activity = activity!!
                    val inputMethodManager =
                        activity.getSystemService(Service.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                        activity.currentFocus!!.windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                    toReply()
                    return@setOnEditorActionListener true
                }
                false
            }
            edit.requestFocus()
            favor.setOnClickListener {
                onFavor()
            }
            message.setOnClickListener {
                onMessageClick()
            }
        } else {
            activity.finish()
        }
    }

    // Only the first entry of dataInfo is bound. A null or empty list leaves the screen as it was,
    // and a failed request is only printed, so the previous content stays on screen.
    private fun loadData() {
        // Without an id the screen is already closing, see onViewCreated.
        val questionId = this.questionId ?: return
        AppApi.GetFishQuestionInfo(questionId)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }
            .doAfterTerminate {
                hideLoading()
            }.subscribe { result: BaseResult<DataInfo<QuestionDetail>>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    result?.data?.dataInfo?.takeIf { it.isNotEmpty() }?.let {
                        bind(it[0])
                    }
                }
            }
    }

    // Fetching here rather than in onViewCreated reloads the detail each time the screen comes
    // back to the front, for example after the reply list is closed.
    override fun onResume() {
        super.onResume()
        loadData()
    }


    // The result arrives asynchronously, so the view is filled only while the activity still
    // exists and is not finishing. The nav title and right icon are looked up in the activity's
    // decor view because they sit outside this fragment's layout.
    private fun bind(detail: QuestionDetail) {
        if (activity != null && !activity!!.isFinishing) {
            val decorView = activity!!.window.decorView
            decorView.findViewById<TextView>(R.id.navTitle).text = detail.title
            decorView.findViewById<ImageView>(R.id.navRightIcon)
                .setImageResource(R.drawable.more)
            decorView.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener {
                share(context!!, detail)
            }


            titleView.text = detail.title
            // For example, creator "userA", commentCount "3" and createTime "t" give "userA  3评论
            // t".
            info.text =
                "${detail.createUser}  ${detail.commentCount}评论  ${detail.createTime}"
            // intValue turns "12" into 12 and null, "", "-1" or "3.5" into 0; at 0 the badge is
            // hidden but keeps its space in the layout.
            val commentCount = intValue(detail.commentCount)
            messageBadge.visibility = if (commentCount == 0) View.INVISIBLE else View.VISIBLE
            messageBadge.setCount(commentCount, Color.RED)
            // Only favoriteStatus 1 shows the selected icon; any other value shows the plain one.
            val favorIcon = if (detail.favoriteStatus == 1)
                R.drawable.favor_icon_selected else R.drawable.favor_icon
            favor.setImageResource(favorIcon)
            // The client is set before loadUrl so that the first page is already covered by it.
            initWebView()
            webView.loadUrl(detail.webUrl)
        }
    }


    // Returning true for every URL means link taps inside the page never navigate away from the
    // question.
    private fun initWebView() {
        // keep the page from navigating to other links
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return true
            }
        }
    }

    // The item order fixes the index passed to share2WX: item 0 shares to a chat and item 1 to the
    // timeline.
    private fun share(
        context: Context,
        detail: QuestionDetail
    ) {
        val items = ArrayList<String>().apply {
            add("微信")
            add("朋友圈")
        }
        val listDialog = AlertDialog.Builder(context)
        listDialog.setTitle("分享")
        listDialog.setItems(items.toTypedArray() as Array<CharSequence>) { dialog, which ->
            share2WX(which, detail)
            dialog.dismiss()
        }
        listDialog.show()
    }

    // Builds a webpage message that uses the question's webUrl, or a fixed link when webUrl is
    // null, with the launcher icon as its thumbnail. A new API object is created with App.APP_ID
    // on each share, and the result of sendReq is not checked.
    private fun share2WX(
        which: Int,
        fishDetail: QuestionDetail
    ) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = fishDetail.webUrl ?: "http://www.aquaquest.example/app.html"
        val msg = WXMediaMessage(webpage)
        msg.title = "智鱼APP分享"
        msg.description = "${fishDetail.title}"
        val thumb = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        msg.thumbData = Utils.bmpToByteArray(thumb, true)

        val req = SendMessageToWX.Req()
        req.transaction = Utils.buildTransaction("webpage")
        req.message = msg
        // Any index other than 0 chooses the timeline.
        if (which == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, App.APP_ID)
        api.sendReq(req)
    }


    // isDigitsOnly rejects signs, spaces and dots, so only plain non-negative digit strings are
    // parsed; all other input gives 0.
    private fun intValue(string: String?): Int {
        return if (!TextUtils.isEmpty(string)
            && TextUtils.isDigitsOnly(string)
        ) {
            return string!!.toInt()
        } else {
            0
        }
    }

    // Input made only of whitespace just clears the field and sends nothing. The server's message
    // is shown whether or not the post succeeded, but the field is cleared only on success.
    private fun toReply() {
        //评论
        val replyContext = edit.text.toString()
        if (replyContext.trim().isEmpty()) {
            edit.setText("")
            return
        }
        val questionId = arguments!!.getString(ID)!!
        AppApi.AddComment(questionId, replyContext).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    ToastUtil.show(result!!.message)
                    if (result.success()) {
                        edit.setText("")
                    }
                }
            }
    }

    // After any non-error response the detail is reloaded, so the favor icon follows the server's
    // status instead of being flipped here; the server message is then shown.
    private fun onFavor() {
        val questionId = arguments!!.getString(ID)!!
        AppApi.AddFavorite(questionId).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading()
            }
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    loadData()
                    ToastUtil.show(result!!.message)
                }
            }
    }


    // Opens the generic fragment host activity, passing the class name of ReplyListFragment and a
    // bundle that holds this question's id under that fragment's own key.
    private fun onMessageClick() {
        val bundle = Bundle()
        bundle.putString(ReplyListFragment.QUESTION_ID_KEY, arguments.getString(ID))
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, ReplyListFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }
}
