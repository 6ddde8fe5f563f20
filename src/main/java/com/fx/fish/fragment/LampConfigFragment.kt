/*
 * Shows the time configurations of one user equipment, whose ID comes from the fragment arguments,
 * in a list. The list is reloaded from AppApi on every resume, and each load replaces the
 * adapter's whole contents. Deleting a row calls the delete API, and the row leaves the adapter
 * only when the server reports success. Tapping a row or the add button opens LampConfigDialog
 * with this fragment and that row's config or null. If the ID is missing, the activity is finished
 * after the list listeners are set but before the template and add handlers are attached.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.LampConfigAdapter
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.LampConfigDialog
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * 生态配置界面
 */
class LampConfigFragment : BaseFragment() {

    /**
     * Created lazily with the context at first access, and shared by the delete handler, row
     * clicks and loadData.
     */
    val mAdapter: LampConfigAdapter by lazy {
        LampConfigAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_config_layout, null)
    }

    /**
     * Read once and null when the arguments or the key are absent; later uses assert non-null with
     * !!, so they rely on the check in onViewCreated.
     */
    private val userEquipmentId by lazy {
        arguments?.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title bar views belong to the hosting activity's window, not this fragment's layout,
        // so they are found through the decor view.
        val contentView = activity.window.decorView

        contentView.findViewById<TextView>(R.id.navTitle).text = "生态设置"
        contentView.findViewById<TextView>(R.id.navRightText).text = "自然模式"
        contentView.findViewById<TextView>(R.id.navRightText).visibility = View.INVISIBLE

        this.view.findViewById<ListView>(R.id.mListView).adapter = mAdapter
        // The listener receives a row position, and the item is looked up in the adapter from it.
        mAdapter.setonDeleteClickListener {
            val needRemoveItem = mAdapter.getItem(it)
            // A row without an id is never sent to the server; the user gets a toast that it was
            // not saved instead.
            if (needRemoveItem?.id != null)
                AppApi
                        .delEquipmentTimeConfig(needRemoveItem.id!!)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showLoading() }
                        .subscribe { result, error ->
                            hideLoading()
                            if (error != null) {
                                error.printStackTrace()
                            } else {
                                // The reply can arrive while the activity is closing, and then no
                                // UI is touched. The server message is shown whatever the outcome,
                                // but only a successful result removes the row locally.
                                if (activity?.isFinishing == false) {
                                    ToastUtil.show(result.message)
                                    if (result.success()) {
                                        mAdapter.remove(needRemoveItem)
                                    }
                                }
                            }
                        }
            else
                ToastUtil.show("尚未成功保存的数据")

        }

        this.view.findViewById<ListView>(R.id.mListView).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showTimeConfig(mAdapter.getItem(position))
            }
        }

        // A null or empty ID ends the activity, and the return keeps the template and add handlers
        // from being attached.
        if (userEquipmentId.isNullOrEmpty()) {
            activity.finish()
            ToastUtil.show("参数错误")
            return
        }

        // Opens LampTemplateFragment inside AppFragmentActivity, passing the same equipment ID
        // under the same key.
        contentView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            val bundle = Bundle()
            bundle.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, userEquipmentId)
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, LampTemplateFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivity(intent)
        }
        this.view.findViewById<TextView>(R.id.add).setOnClickListener {
            showTimeConfig(null)
        }
    }

    /**
     * Reloading on every resume keeps the list current after returning from another screen, such
     * as the template screen opened above.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * The add button passes null, and a row tap passes that row's config.
     */
    private fun showTimeConfig(config: TimeSetConfig?) {
        val dialog = LampConfigDialog(context, userEquipmentId!!, this)
        dialog.setData(config)
        dialog.show()
    }

    /**
     * Clearing and then adding replaces the whole list. A null data field leaves the list as it
     * was, and errors are only printed.
     */
    fun loadData() {
        AppApi.getUserEquipmentTimeConfig(userEquipmentId!!).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe { result, error ->
            if (error != null)
                error.printStackTrace()
            else {
                if (activity?.isFinishing == false && result.data != null) {
                    mAdapter.clear()
                    mAdapter.addAll(result.data!!.dataInfo)
                }
            }
        }
    }
}
