/*
 * Manages the list of equipment groups: it loads them from AppApi into GroupListAdapter, supports
 * pull-to-refresh, lets the user add a group from the navigation bar, and opens a group's devices
 * on item click. getData is the one reload path, called on view creation, on pull-to-refresh,
 * after a successful add, and when the group screen returns RESULT_OK. Network results are
 * observed on the main thread. Each callback checks that the activity is still alive and not
 * finishing before it touches the UI, and each request pairs showLoading with hideLoading.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.GroupListAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.DialogUtils

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class DeviceGroupFragment : BaseFragment() {

    /**
     * Created on first access, which happens in onViewCreated, once the activity is attached.
     */
    private val mAdapter by lazy {
        GroupListAdapter(activity!!)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_device_group, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView: View = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备组管理"
        decorView.findViewById<TextView>(R.id.navRightText).text = "新增组"
        decorView.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
        decorView.findViewById<TextView>(R.id.navRightText).textSize = 15f
        decorView.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            // The Boolean result goes back to DialogUtils: false for an empty name, true once the
            // add request has been sent. The clicked view is cast to EditText.
            DialogUtils.showInputDialog(activity!!, "请输入组名称", "组名称", object : DialogUtils.onClickDialogButton {
                override fun onClick(v: View): Boolean {
                    val groupName= (v as EditText).text.toString()
                    if (TextUtils.isEmpty(groupName)) {
                        ToastUtil.show("组名不能为空")
                        return false
                    }
                    showLoading()
                    // singleOrError turns the stream into a Single, so the BiConsumer receives
                    // either a result or an error, with the other argument null.
                    AppApi.addEquipmentGroup(groupName)
                            .singleOrError()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> { result, error ->
                                if (activity != null && !activity!!.isFinishing) {
                                    if (null != error) {
                                        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                                    } else {
                                        if (result.success()) {
                                            // Reloads only on success, but the server message is
                                            // shown whether or not the add succeeded.
                                            getData()
                                        }
                                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                                // Runs even when the activity is gone, so the loading state opened
                                // above is always closed.
                                hideLoading()

                            })
                    return true
                }
            })
        }
        // The header stays visible during a refresh until getData calls refreshComplete.
        requireView().findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).setKeepHeaderWhenRefresh(true)
        requireView().findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout, content: View, header: View): Boolean {
                // Refresh is allowed only when the list itself is scrolled to the top; the list is
                // checked instead of the content view passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, requireView().findViewById<ListView>(R.id.list), header)
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                getData()
            }
        })

        // Gives the adapter a back reference to this fragment.
        mAdapter.devicegroupFragment = this
        requireView().findViewById<ListView>(R.id.list).adapter = mAdapter


        requireView().findViewById<ListView>(R.id.list).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val groupInfo = mAdapter.getItem(position)
            val bundle = Bundle()
            // The clicked group is passed as a Serializable under "deviceInfo", so the item type
            // must be Serializable.
            bundle.putSerializable("deviceInfo", groupInfo)
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, GroupDevicesFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            // Request code 1 is the code onActivityResult checks before reloading.
            startActivityForResult(intent, 1)
        }
        getData()
    }

    /**
     * doAfterTerminate runs after either success or error, so the refresh header and the loading
     * state are both cleared only while the activity is alive. On error, only the stack trace is
     * printed and the adapter keeps its old rows. If success() is false, or the data or dataInfo
     * is null, the old rows are kept but notifyDataSetChanged still runs.
     */
    fun getData() {
        showLoading()
        AppApi.GetEquimentGroupList()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    if (activity != null && !activity!!.isFinishing) {
                        requireView().findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).refreshComplete()
                        hideLoading()
                    }
                }.subscribe(BiConsumer<BaseResult<DataInfo<DeviceInfo>>, Throwable> { result, error ->
                    var data: DataInfo<DeviceInfo>?
                    if (null != error) {
                        error.printStackTrace()
                    } else if (activity != null && !activity!!.isFinishing) {
                        if (result.success()) {
                            data = result.data
                            if (null != data && null != data.dataInfo) {
                                mAdapter.setData(data.dataInfo)
                            }
                        }
                        mAdapter.notifyDataSetChanged()

                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or other result leaves the list unchanged; only request 1 returning
        // RESULT_OK reloads it.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            getData()
        }
    }


}
