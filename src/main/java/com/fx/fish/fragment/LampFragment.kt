/*
 * Shows and edits the settings of one lamp device, identified by a DeviceInfo passed in the
 * fragment arguments. loadData fires three independent requests: one for the device config, one
 * for colour view templates and one for time-set templates. Each response is handled on the main
 * thread and fills either the header views or one of two four-column grids. Taps in the grids come
 * back through the FunctionDelegate and TimeSetDelegate callbacks, which either open another
 * fragment inside AppFragmentActivity or send an update to the server and then reload. Results
 * from the opened screens return through onActivityResult, keyed by the three request codes. The
 * lateinit deviceConfig and the init flag are shared by all callbacks and stay unset until the
 * first config response arrives.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.FunctionDelegate
import com.fx.fish.adapter.LampSAdapter
import com.fx.fish.adapter.LampTemplateAdapter2
import com.fx.fish.adapter.TimeSetDelegate
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.android.schedulers.AndroidSchedulers

import org.jetbrains.anko.find

import java.io.Serializable

class LampFragment : BaseFragment(), FunctionDelegate, TimeSetDelegate {

    /**
     * Request codes let onActivityResult tell apart the device detail screen (103), the colour
     * template picker (104) and the time-set template picker (105).
     */
    private val DEVICE_DETAIL_REQUEST_ID = 103
    private val DEVICE_VIEW_REQUEST_ID = 104
    private val DEVICE_TIME_SET_ID = 105

    /**
     * Read once from the arguments; if it is null or not a DeviceInfo, onViewCreated finishes the
     * activity before anything else reads it.
     */
    private val deviceInfo: Serializable? by lazy {
        arguments.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }
    /**
     * Both casts throw unless deviceInfo is a DeviceInfo with a non-null id; onViewCreated checks
     * this before the adapters or loadData can reach this property.
     */
    private val userEquipmentId: String by lazy {
        (deviceInfo as DeviceInfo).userEquipmentId!!
    }

    /**
     * Created in onViewCreated before injectView and loadData; the response handlers dereference
     * both adapters with !!, so this order must be kept.
     */
    private var sAdapter: LampSAdapter? = null
    private var mAdapter: LampTemplateAdapter2? = null
    /**
     * Stays false until the first successful config response has been handled, so the switch
     * listener ignores the isChecked value that bindData sets during that first load.
     */
    private var init = false

    /**
     * Set only by bindData from the first entry of the config list; callbacks that a tap can reach
     * early check ::deviceConfig.isInitialized first.
     */
    private lateinit var deviceConfig: DeviceConfig

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent; the fragment manager attaches the returned view itself.
        return inflater!!.inflate(R.layout.lamp_layout, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (deviceInfo is DeviceInfo) {
            // A missing or empty user equipment id closes the screen, because every request is
            // keyed by it.
            if ((deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
                activity.finish()
                return
            }

            // Adapters first, then injectView attaches them to the grids, then loadData fills
            // them.
            mAdapter = LampTemplateAdapter2(context, this)
            sAdapter = LampSAdapter(context, this)
            injectView()
            loadData()

            this.view.find<TextView>(R.id.productName).setOnClickListener {
                // Before the config arrives there is nothing to show, so the tap does nothing.
                if (!::deviceConfig.isInitialized) return@setOnClickListener
                val bundle = Bundle()
                bundle.putString(DeviceDetailFragment.DEVICE_ID_KEY, deviceConfig.id)
                bundle.putString(DeviceDetailFragment.USER_DEVICE_ID_KEY, userEquipmentId)
                // The detail screen gets the warm state as a boolean (isOpenWarm == 1) and device
                // type 3, the same type id that the updates send.
                bundle.putBoolean(DeviceDetailFragment.DEVICE_STATUS_KEY, deviceConfig.isOpenWarm == 1)
                bundle.putInt(DeviceDetailFragment.DEVICE_TYPE_KEY, 3)
                startFragment(DeviceDetailFragment::class.java, bundle, DEVICE_DETAIL_REQUEST_ID)
            }


            // Cast once into a local value so the two click listeners below capture a DeviceInfo
            // rather than the nullable Serializable.
            val deviceInfo = deviceInfo as DeviceInfo
            // Each entry row is shown only when its flag string is exactly "1"; any other value,
            // including null, hides it.
            this.view.find<LinearLayout>(R.id.newLamp).visibility = if (deviceInfo.ISFWLIGHT == "1") View.VISIBLE else View.GONE
            this.view.find<LinearLayout>(R.id.cyLamp).visibility = if (deviceInfo.ISCYLIGHT == "1") View.VISIBLE else View.GONE
            this.view.find<LinearLayout>(R.id.newLamp).setOnClickListener {
                if (deviceInfo.ISFWLIGHT == "1") {
                    if (!::deviceConfig.isInitialized) return@setOnClickListener
                    // The target gets the loaded config under "selected" plus a copy of all
                    // original arguments, so it also receives the DeviceInfo.
                    val bundle = Bundle().also {
                        it.putSerializable("selected", deviceConfig)
                        it.putAll(arguments)
                    }
                    startFragment(NewLampFragment::class.java, bundle)
                } else {
                    ToastUtil.show("没有感官灯")
                }
            }
            this.view.find<LinearLayout>(R.id.cyLamp).setOnClickListener {
                if (deviceInfo.ISCYLIGHT == "1") {
                    if (!::deviceConfig.isInitialized) return@setOnClickListener
                    val bundle = Bundle().also {
                        it.putSerializable("selected", deviceConfig)
                        it.putAll(arguments)
                    }
                    startFragment(LampCeyiFragment::class.java, bundle)
                } else {
                    ToastUtil.show("没有侧翼灯")
                }
            }
        } else {
            activity.finish()
        }
    }

    /**
     * The three requests are subscribed separately, so their responses can arrive in any order,
     * and calling this again sends all three again.
     */
    private fun loadData() {
        val designConfig = AppApi.getUserEquipmentConfig(userEquipmentId)
        val listTemplateModel = AppApi.getLampViewTemplate(1)
        val timeSwitch = AppApi.getTimeConfigModel()

        // The loading indicator is shown by the config and time-set requests and hidden as each
        // request ends.
        designConfig.singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(false) }
            .doAfterTerminate { hideLoading() }
            .subscribe { result: BaseResult<DataInfo<DeviceConfig>>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                    ToastUtil.show("加载配置失败")
                    // A failed config load closes the screen, because the rest of the page depends
                    // on deviceConfig.
                    activity?.apply {
                        if (!isFinishing) {
                            finish()
                        }
                    }
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            // When error is null, result is assumed non-null.
                            if (result!!.success()) {
                                bindData(result.data?.dataInfo)
                            } else {
                                ToastUtil.show(result.message)
                                activity.finish()
                            }
                            // Set after bindData so that the switch state bindData applies on the
                            // first load does not trigger notifyDevice; it stays false after a
                            // request error.
                            init = true
                        }
                    }
                }
            }

        // Errors in the template list are only logged; the grid keeps its previous content.
        listTemplateModel.singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                activity?.apply {
                    if (!isFinishing) {
                        hideLoading()
                    }
                }
            }
            .subscribe { result: BaseResult<DataInfo<LampViewTemplate>>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            if (result!!.success()) {
                                val model = result.data
                                if (model != null && model.dataInfo != null) {
                                    val data = ArrayList<LampViewTemplate>()
                                    mAdapter!!.data.clear()
                                    // At most six templates are kept: with 9 from the server the
                                    // grid holds 6 plus the two entries below, giving 8 cells in
                                    // two rows; with 3 it holds 5 cells.
                                    if (model.dataInfo.size > 6) {
                                        data.addAll(model.dataInfo.subList(0, 6))
                                    } else {
                                        data.addAll(model.dataInfo)
                                    }
                                    mAdapter!!.data.addAll(data)
                                    // Two entries that carry only a type (1, then 2) always follow
                                    // the templates.
                                    mAdapter!!.data.add(LampViewTemplate(type = 1))
                                    mAdapter!!.data.add(LampViewTemplate(type = 2))
                                    mAdapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    }
                }
            }

        // Unlike the other two handlers, this one does not check success(); it skips the grid only
        // when data is null.
        timeSwitch.singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading(false) }
            .doAfterTerminate { hideLoading() }
            .subscribe { result: BaseResult<DataInfo<LampTemplateData>>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            val model = result!!.data
                            if (model != null) {
                                val data = ArrayList<LampTemplateData>()
                                sAdapter!!.data.clear()
                                // Same six-item cap as the colour grid above, so a full list also
                                // fills exactly two rows.
                                if (model.dataInfo.size > 6) {
                                    data.addAll(model.dataInfo.subList(0, 6))
                                } else {
                                    data.addAll(model.dataInfo)
                                }
                                sAdapter!!.data.addAll(data)
                                // Two marker entries follow the templates, as in the scene grid:
                                // type 1 calls back into toCustomTimeSet and type 2 into toMoreTimeSet.
                                sAdapter!!.data.add(LampTemplateData(type = 1))
                                sAdapter!!.data.add(LampTemplateData(type = 2))
                                sAdapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Sets the title, configures both grids in the same way and wires the time switch.
     */
    private fun injectView() {

        activity.setTitle("设备详情")

        val m1 = GridLayoutManager(context, 4)
        view.find<RecyclerView>(R.id.list1).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                super.getItemOffsets(outRect, view, parent, state)
                // Row index is position / 4: positions 0–3 form row 0 with no top gap, and
                // position 5 gives 5 / 4 = 1, so it gets a top offset of 5 px.
                val position = parent!!.getChildAdapterPosition(view)
                // Each cell gets half of padding14 on both sides, so neighbouring cells end up a
                // full padding14 apart.
                val padding = context.resources.getDimensionPixelOffset(R.dimen.padding14)
                outRect!!.left = padding / 2
                outRect.right = padding / 2
                if (position / 4 > 0) {
                    outRect.top = 5
                }
            }
        })
        view.find<RecyclerView>(R.id.list1).layoutManager = m1
        view.find<RecyclerView>(R.id.list1).adapter = mAdapter

        val m2 = GridLayoutManager(context, 4)
        view.find<RecyclerView>(R.id.list2).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
                super.getItemOffsets(outRect, view, parent, state)
                val position = parent!!.getChildAdapterPosition(view)
                val padding = context.resources.getDimensionPixelOffset(R.dimen.padding14)
                outRect!!.left = padding / 2
                outRect.right = padding / 2
                if (position / 4 > 0) {
                    outRect.top = 5
                }
            }
        })
        view.find<RecyclerView>(R.id.list2).layoutManager = m2
        view.find<RecyclerView>(R.id.list2).adapter = sAdapter

        // The new checked value is not used here; notifyDevice reads the switch state itself.
        view.find<SwitchCompat>(R.id.timeSwitch).setOnCheckedChangeListener { _, _ ->
            if (init) {
                notifyDevice()
            }
        }
    }

    private fun bindData(data: List<DeviceConfig>?) {
        // An empty or null list leaves deviceConfig as it was; if no load has set it yet, the
        // switch keeps its state.
        if (data != null && data.isNotEmpty()) {
            this.deviceConfig = data[0]
            // The name is underlined because tapping it opens the detail screen.
            view.find<TextView>(R.id.productName).text = (deviceInfo as DeviceInfo).name
            view.find<TextView>(R.id.productName).paintFlags = view.find<TextView>(R.id.productName).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // One of two status texts, chosen by whether isOpenWarm equals 1.
            view.find<TextView>(R.id.deviceStatusView).text = if (deviceConfig.isOpenWarm == 1) "已开启" else "已关闭"
        }
        // Local Preference delegates keyed by the equipment id plus "-func" or "-st", with an
        // empty default; applyNow and applyTimeSet write them, and each config load shows them.
        var templateTitle by Preference(userEquipmentId + "-func", "")
        var timeSetName by Preference(userEquipmentId + "-st", "")
        view.find<TextView>(R.id.funcText).text = templateTitle
        view.find<TextView>(R.id.stText).text = timeSetName

        // Once init is true, a checked value that differs from the switch fires its listener, so
        // notifyDevice sends that value back and loadData runs again.
        if (::deviceConfig.isInitialized) view.find<SwitchCompat>(R.id.timeSwitch).isChecked = deviceConfig.isOpenTimeSet == 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == DEVICE_DETAIL_REQUEST_ID)) {
            // RESULT_OK from the detail screen closes this screen as well.
            if (resultCode == Activity.RESULT_OK) {
                activity.finish()
            } else if (resultCode == DeviceDetailFragment.DEVICE_STATUS_CHANGE_RESULT_CODE) {
                data?.apply {
                    val isOpenWarm = getBooleanExtra(DeviceDetailFragment.DEVICE_STATUS_KEY, false)
                    deviceConfig.isOpenWarm = if (isOpenWarm) 1 else 0
                    view.find<TextView>(R.id.deviceStatusView).text = if (isOpenWarm) "已开启" else "已关闭"
                }
            }
        } else if (requestCode == DEVICE_VIEW_REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The picker returns the chosen LampViewTemplate under the "data" extra.
                val template: LampViewTemplate = data.getSerializableExtra("data") as LampViewTemplate
                applyNow(template)
            }
        } else if (requestCode == DEVICE_TIME_SET_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val item: LampTemplateData = data.getSerializableExtra("data") as LampTemplateData
                applyTimeSet(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On first display, onViewCreated and onResume both run, so loadData is called twice.
        loadData()
    }

    override fun toCustomNow() {
        if (!::deviceConfig.isInitialized) return
        val bundle = Bundle().also {
            it.putSerializable("selected", deviceConfig)
            it.putAll(arguments)
        }
        startFragment(LampCustomFragment::class.java, bundle)
    }

    override fun toMoreNow() {
        if (!::deviceConfig.isInitialized) return
        val bundle = Bundle().also {
            // The current colour values are passed as the string fields of a template, so the
            // picker starts from them; its choice returns under DEVICE_VIEW_REQUEST_ID and goes to
            // applyNow.
            it.putSerializable("selected", LampViewTemplate().also { template ->
                template.B = deviceConfig.b.toString()
                template.G = deviceConfig.g.toString()
                template.R = deviceConfig.r.toString()
                template.W = deviceConfig.w.toString()
            })
        }
        startFragment(LampViewTemplateFragment::class.java, bundle, DEVICE_VIEW_REQUEST_ID)
    }

    override fun applyNow(template: LampViewTemplate) {
        // Missing colour strings become 0; a non-numeric string makes toInt throw.
        val r = template.R?.toInt() ?: 0
        val g = template.G?.toInt() ?: 0
        val b = template.B?.toInt() ?: 0
        val w = template.W?.toInt() ?: 0


        var templateTitle by Preference(userEquipmentId + "-func", "")
        // The title is stored before the request is sent, so it is kept even if the update fails.
        templateTitle = template.TITLE!!
        // The current switch state is sent along, so applying colours leaves the timer setting as
        // shown.
        val ts = if (view.find<SwitchCompat>(R.id.timeSwitch).isChecked) "1" else "0"
        AppApi.updateEquipmentConfig(
            userEquipmentId, isOpenTimeSet = ts,
            equitpmenttypeid = 3, r = r, g = g, b = b, w = w
        ).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            ToastUtil.show(result!!.message)
                            // Reloads so the header and grids show the updated config.
                            loadData()
                        }
                    }
                }
            }
    }

    override fun toCustomTimeSet() {
        val bundle = Bundle().also {
            it.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, userEquipmentId)
            // The time-set list is handed to LampConfigFragment without a request code, so no
            // result comes back here.
            it.putSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY,  deviceConfig?.timeSetList as Serializable?)
        }
        startFragment(LampConfigFragment::class.java, bundle)
    }

    override fun toMoreTimeSet() {
        val bundle = Bundle().also {
            it.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, userEquipmentId)
        }

        // The chosen template returns under DEVICE_TIME_SET_ID and is passed to applyTimeSet.
        startFragment(LampTemplateFragment::class.java, bundle, DEVICE_TIME_SET_ID)
    }

    override fun applyTimeSet(item: LampTemplateData) {
        var timeSetName by Preference(userEquipmentId + "-st", "")
        // The mode name is stored before the request, the same way applyNow stores its title.
        timeSetName = item.modeName!!
        AppApi.addTimeConfigModel(
            userEquipmentId,
            item.id!!
        ).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
               // This request shows no indicator itself; it only hides one that loadData may have
               // shown.
               hideLoading()
            }
            .subscribe { result: BaseResult<DataInfo<Map<*, *>>>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            ToastUtil.show(result!!.message)
                            if (result.success()) {
                                // Only after a successful call is the switch state pushed with
                                // notifyDevice, which in turn reloads the page.
                                notifyDevice()
                            }
                        }
                    }
                }
            }
    }

    private fun notifyDevice() {
        // Sends only the time-switch state with type 3, with no colour values, then reloads
        // everything when the server replies.
        val ts = if (view.find<SwitchCompat>(R.id.timeSwitch).isChecked) "1" else "0"
        AppApi.updateEquipmentConfig(
            userEquipmentId, isOpenTimeSet = ts,
            equitpmenttypeid = 3
        ).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    activity?.apply {
                        if (!isFinishing) {
                            ToastUtil.show(result!!.message)
                            loadData()
                        }
                    }
                }
            }
    }

    // Opens the given fragment inside AppFragmentActivity; a request code of -1 expects no result.
    private fun startFragment(clazz: Class<*>, bundle: Bundle, requestCode: Int = -1) {
        val intent = Intent(context, AppFragmentActivity::class.java)
        // AppFragmentActivity receives the target fragment's class name and its bundle as extras.
        intent.putExtra(BaseConstant.FRAGMENT_NAME, clazz.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        if (requestCode != -1) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }
    }
}
