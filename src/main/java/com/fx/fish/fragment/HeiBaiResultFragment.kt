/*
 * Shows one black-and-white rate result and lets the user save it, share it or open the rank list.
 * onViewCreated sets up the host's nav bar and picks the data source: a non-empty record id in the
 * arguments is fetched from the server, and otherwise a serialized HeiBaiResult from the arguments
 * is used. Either path ends in bindView, which stores the record in data. Save and share read data
 * and do nothing while it is still null. The OP_KEY argument decides whether the save buttons or
 * the rank row are shown. Sharing builds a WeChat webpage message and sends it to a chat or the
 * timeline.
 */
package com.fx.fish.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

class HeiBaiResultFragment:BaseFragment() {
    /**
     * Set only by bindView; the save and share actions check it for null first, so they do nothing
     * until a record is bound.
     */
    internal var data: HeiBaiResult? = null
    private var hasSave = false
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.heibai_result_layout,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title and share icon belong to the host activity's navigation bar, so they are
        // looked up on the window's decor view rather than on this fragment's own layout.
        val decorView = activity.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "结果"
        decorView.findViewById<ImageView>(R.id.navRightIcon).setImageResource(R.drawable.share)
        decorView.findViewById<ImageView>(R.id.navRightIcon).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                share(view.context)
            }
        })

        // A non-empty record id takes priority over DATA_KEY, so a caller that passes both gets
        // the server copy.
        val recordId = arguments.getString(RECORD_KEY)
        if (recordId != null && recordId.isNotEmpty()){
            // The loading indicator is shown on subscribe and hidden by doAfterTerminate, which
            // runs after either success or error.
            compositeDisposable.add(AppApi.GetCalculateRecordInfo(recordId)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object :Consumer<Disposable>{
                    override fun accept(disposable: Disposable) {
                        showLoading(false)
                    }

                })
                .doAfterTerminate(object :Action{
                    override fun run() {
                        hideLoading()
                    }

                })
                .subscribe(object :BiConsumer<BaseResult<DataInfo<HeiBaiResult>>,Throwable>{
                    // A Single's BiConsumer gets exactly one of the two: a result when error is
                    // null, or an error when it is not.
                    override fun accept(result: BaseResult<DataInfo<HeiBaiResult>>, error: Throwable?) {
                        // A network error shows the same message as an unsuccessful reply.
                        if (error != null){
                            error.printStackTrace()
                            ToastUtil.show("数据获取失败")
                        }else{
                            if (result.success()){
                                val data = result.data
                                if (data != null && data.dataInfo != null && data.dataInfo!!.isNotEmpty()){
                                    // Only the first entry of dataInfo is shown; an empty list
                                    // is skipped.
                                    val heiBaiResult = data.dataInfo!![0]
                                    bindView(heiBaiResult)
                                }
                            }else{
                                ToastUtil.show("数据获取失败")
                            }
                        }
                    }

                }))
        }else{
            // Any value that is not a HeiBaiResult is ignored, which leaves the views empty and
            // data null.
            val serializable = arguments.getSerializable(DATA_KEY)
            if (serializable is HeiBaiResult){
                bindView(serializable)
            }
        }

        // Continue closes the whole host activity, not just this fragment.
        getView().findViewById<TextView>(R.id.continueView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                activity.finish()

            }

        })
        getView().findViewById<TextView>(R.id.saveView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                if (data != null){
                    // Sends the bound record's id. On a reply, the server's message is shown, and
                    // continue and share are enabled only if the save succeeded.
                    AppApi.AddCalculateRecord(data!!.id!!)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object :BiConsumer<BaseResult<Any>,Throwable>{
                            override fun accept(result: BaseResult<Any>, error: Throwable?) {
                                if (error != null){
                                    error.printStackTrace()
                                    ToastUtil.show("保存失败")
                                }else {
                                    val activity = getActivity()
                                    // The reply can arrive after the user has left, so it is
                                    // dropped if the activity is gone or finishing. The error
                                    // toast above does not get this check.
                                    if (activity != null && !activity.isFinishing()) {
                                        ToastUtil.show(result.message)
                                        if (result.success()) {
                                            getView().findViewById<TextView>(R.id.continueView).isEnabled = true
                                            getView().findViewById<TextView>(R.id.shareView).isEnabled = true
                                        }
                                    }
                                }
                            }

                        })
                }

            }

        })

        // Opens the rank list inside the generic AppFragmentActivity, which is given the
        // fragment's class name and a null bundle.
        getView().findViewById<AppPreference>(R.id.rankView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, HeibaiRankFragment::class.java.name)
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
            }

        })
        getView().findViewById<TextView>(R.id.shareView).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                share(view.context)
            }

        })
    }

    /**
     * The two dialog items map to the index passed to share2WX: 0 for the first item and 1 for the
     * second. No dialog appears while data is null.
     */
    private fun share(context: Context) {
        if (data != null) {
            val items = arrayListOf<String>("微信","朋友圈")
            val listDialog = AlertDialog.Builder(context)
            listDialog.setTitle("分享")
            listDialog.setItems(items.toTypedArray(), object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    share2WX(which)
                    dialog.dismiss()
                }
            })
            listDialog.show()
        }
    }

    /**
     * Uses the record's shareUrl when it has one and the fixed default URL otherwise. The
     * description embeds the record's whiteRate, and the thumbnail is built from the launcher
     * icon.
     */
    private fun share2WX(which: Int) {
        val webPage = WXWebpageObject()
        var shareUrl = "http://www.fishapp.example/app.html"
        if(data?.shareUrl  != null){
            shareUrl = data?.shareUrl!!
        }
// 这里写分享的网址
        webPage.webpageUrl = shareUrl
        val msg = WXMediaMessage(webPage)
        msg.title = "颜值不光是帅哥美女，鱼也可以有"
        msg.description = "我的皇冠黑白颜值达到${data!!.whiteRate}，你也来智鱼app试试吧"
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);

        msg.thumbData = Utils.bmpToByteArray(bitmap, true)
        val req = SendMessageToWX.Req()
        req.transaction = Utils.buildTransaction("webpage")
        req.message = msg
        // Index 0 sends to a chat session and any other index sends to the timeline, so choosing
        // the second dialog item (which = 1) posts to the timeline.
        if (which == 0) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        // A new API object is created with App.APP_ID on every share.
        val api = WXAPIFactory.createWXAPI(context, App.APP_ID)
        api.sendReq(req)
    }

    /**
     * Stores the record before touching any views so that save and share can use it. An OP_KEY of
     * "show" hides the save buttons and puts the monthly rank in the rank row's title. "save"
     * hides the rank row instead. A missing or other value leaves the layout's default visibility.
     * INVISIBLE keeps the hidden view's space in the layout.
     */
    private fun bindView(heiBaiResult: HeiBaiResult) {
        data = heiBaiResult
        if (heiBaiResult != null) {
            Picasso.with(context).load(heiBaiResult.originalImageUrl).into(getView().findViewById<ImageView>(R.id.photo))
            getView().findViewById<TextView>(R.id.heiView).text = heiBaiResult.blackRate
            getView().findViewById<TextView>(R.id.baiView).text = heiBaiResult.whiteRate
            if (TextUtils.equals(arguments.getString(OP_KEY), OP_SHOW)){
                getView().findViewById<LinearLayout>(R.id.saveContainer).visibility = View.INVISIBLE
                getView().findViewById<AppPreference>(R.id.rankView).titleView.text = "本月排名${heiBaiResult.rankNum}"
            }else if (TextUtils.equals(arguments.getString(OP_KEY), OP_SAVE)){
                getView().findViewById<AppPreference>(R.id.rankView).visibility = View.INVISIBLE
                getView().findViewById<LinearLayout>(R.id.saveContainer).visibility = View.VISIBLE
            }
            getView().findViewById<TextView>(R.id.photoTagView).text = "白：${heiBaiResult.whiteRate}"

        }
    }

    /**
     * Argument keys and OP_KEY values; HeibaiRankFragment uses RECORD_KEY and OP_SHOW when it
     * opens a single record.
     */
    companion object {
        val DATA_KEY = "DATA"
        val RECORD_KEY = "recordID"
        val OP_KEY = "op_key"
        val OP_SHOW = "show"
        val OP_SAVE = "save"
    }
}
