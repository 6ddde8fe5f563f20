/*
 * Shows the selectable device types as an expandable list and opens the WiFi connection screen for
 * the chosen device. On view creation it requests equipment groups from AppApi, keeps the raw
 * groups in deviceGroupList and adds each group with its children to AddDeviceAdapter as
 * SimpleItem rows. A child click maps the group and child positions back to a device in
 * deviceGroupList and starts AppFragmentActivity hosting WifiConnectionFragment with that device
 * in the bundle. When that screen returns RESULT_OK for DEFAULT_REQUEST_CODE, the host activity is
 * finished.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.AddDeviceAdapter
import com.fx.fish.entity.DeviceGroup
import com.fx.fish.entity.SimpleItem
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.add_device_layout.*

/**
 *  @description :添加设备 WiFi连接
 */
class AddDeviceFragment : BaseFragment(){

    // Raw server groups, kept so that click positions can be mapped back to device objects; null
    // until a request succeeds.
    private var deviceGroupList: List<DeviceGroup>? = null

    val mAdapter: AddDeviceAdapter by lazy{
        AddDeviceAdapter(context!!)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.add_device_layout,container,false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // singleOrError expects exactly one emission and signals an error if there are none or
        // several, so the subscriber receives either result or t.
        compositeDisposable.add(AppApi.GetEquipment()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{
                    showLoading()
                }
                .doAfterTerminate{
                    // Skips view work when the host activity is gone or finishing, because the
                    // request can end after the user has left.
                    if (activity != null && !activity!!.isFinishing){
                        expandedList.setEmptyView(emptyView)
                        hideLoading()
                    }
                }
                .subscribe { result: BaseResult<DataInfo<DeviceGroup>>?, t: Throwable? ->
                    hideLoading()
                    if (t != null){
                        t.printStackTrace()
                        return@subscribe
                    }

                    if (result!!.success()) {
                        result.data?.let {
                            deviceGroupList = it.dataInfo

                            // Every group and device needs a non-null name, image url and child
                            // list, otherwise the !! assertions throw inside the subscriber.
                            deviceGroupList?.forEach {deviceGroup ->
                                val childList = deviceGroup.childList!!.map {deviceInfo ->
                                    SimpleItem(deviceInfo.name!!,deviceInfo.imageUrl!!)
                                }

                                mAdapter.addRow(SimpleItem(name = deviceGroup.equipmentTypeName!!,imageUrl = deviceGroup.imageUrl!!)
                                        ,childList)

                                // Runs after each added row, so every group added so far is
                                // expanded and the list ends fully expanded.
                                for (i in 0 until mAdapter.groupCount){
                                    expandedList.expandGroup(i)
                                }
                            }

                        }
                    }
                })

        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "选择设备"
        expandedList.setAdapter(mAdapter)

        expandedList.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            deviceGroupList?.get(groupPosition)?.childList?.get(childPosition)?.run {
                val bundle = Bundle().apply {
                    putSerializable(DeviceConnectionFragment.INFO, this@run)
                }
                // A request code of -1 starts the screen without expecting a result.
                val requestCode = DEFAULT_REQUEST_CODE
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, WifiConnectionFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                if (requestCode != -1) {
                    startActivityForResult(intent, requestCode)
                } else {
                    startActivity(intent)
                }
            }

            val simpleItem = mAdapter.groupData[groupPosition]
            mAdapter.data.get(simpleItem)?.get(childPosition)?.run {

            }
            return@setOnChildClickListener true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            // RESULT_OK from the launched connection screen also finishes this activity, so the
            // user goes back past the device picker.
            DEFAULT_REQUEST_CODE ->{
                when(resultCode){
                    Activity.RESULT_OK ->{
                        activity!!.finish()
                    }
                }
            }
        }
    }
}
