/*
 * Lets the user control a lamp device. The fragment reads a DeviceInfo from its arguments and
 * loads the device's config through AppApi. bindData copies the config's r, g, b, w values into
 * fields and wires the color picker, brightness slider, mode buttons and power button. Those
 * controls only change fields until applyNow sends them with a mode code. After a successful send,
 * loadData runs again and bindData rebinds from the values the server returns.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.FixedLinearLayout
import com.fx.fish.R
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.widget.ColorPickView
import com.fx.fish.widget.CustomSeekView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer

class NewLampFragment : BaseFragment(), CustomSeekView.OnProgressChangeListener {

    /**
     * This is only cast to DeviceInfo after onViewCreated has checked its type. On any other type
     * the host activity is finished.
     */
    private val deviceInfo by lazy {
        arguments.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY)
    }

    /**
     * The !! relies on onViewCreated having already finished the activity when the id is null or
     * empty.
     */
    private val userEquipmentId by lazy {
        (deviceInfo as DeviceInfo).userEquipmentId!!
    }

    /**
     * These hold the channel values to send. They are seeded from the config, and the picker
     * overwrites the colors on a 0..100 scale. A null value is sent as 0.
     */
    private var cR: Float? = null
    private var cG: Float? = null
    private var cB: Float? = null
    private var cW: Float? = null

    /**
     * Exactly one mode flag is true at a time: follow starts true, and each mode click sets one
     * flag and clears the other two. These flags are never read from the loaded config.
     */
    private var follow = true
    private var breath = false
    private var flash = false

    /**
     * This is set at the end of bindData and gates applyNow, so nothing is sent before a config
     * has been bound.
     */
    private var initialized = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.new_lamp_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (deviceInfo is DeviceInfo) {
            if ((deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
                activity.finish()
                return
            }
            //隐藏外层布局的导航布局
            val rootView = activity.window.decorView
            // This hides the host activity's title bar. The layout's own navLeftIcon takes over as
            // the back action.
            rootView.findViewById<FixedLinearLayout>(R.id.titleBar).visibility = View.GONE
            this.view.findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener {
                activity.finish()
            }
            loadData()
            this.view.findViewById<CustomSeekView>(R.id.brightness).setProgressListener(this)
        } else {
            activity.finish()
        }
    }

    private fun loadData() {
        // singleOrError makes the request fail unless exactly one result is emitted. The loading
        // indicator shows on subscribe and hides after success or error.
        AppApi.getUserEquipmentConfig(userEquipmentId)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer { showLoading(false) })
                .doAfterTerminate(Action { hideLoading() })
                .subscribe(BiConsumer { result, throwable: Throwable? ->
                    throwable?.let {
                        it.printStackTrace()
                        ToastUtil.show("加载配置失败")
                        // On an error, a toast is shown and the host is closed unless it is
                        // already finishing.
                        activity?.let { host ->
                            if (!host.isFinishing) {
                                activity.finish()
                            }
                        }
                    } ?: activity?.let {
                        // If the host is already closing, the views are not touched.
                        if (it.isFinishing) return@let
                        if (result.success()) {
                            bindData(result.data?.dataInfo)
                        } else {
                            ToastUtil.show(result.message)
                            activity.finish()
                        }
                    }

                })
    }

    private lateinit var deviceConfig: DeviceConfig

    private fun bindData(data: List<DeviceConfig>?) {
        if (!data.isNullOrEmpty()) {
            // On a null or empty list deviceConfig keeps what a previous load set; with none
            // there is nothing to show.
            deviceConfig = data[0]
        } else if (!::deviceConfig.isInitialized) return
        cR = deviceConfig.r.toFloat()
        cG = deviceConfig.g.toFloat()
        cB = deviceConfig.b.toFloat()
        cW = deviceConfig.w.toFloat()
        view.findViewById<CustomSeekView>(R.id.brightness).setProgress(cW?.toInt() ?: 0)
        // The power button is shown only when isOpenWarm equals 1.
        view.findViewById<ImageButton>(R.id.powerBtn).visibility = if (deviceConfig.isOpenWarm != 1) View.GONE else View.VISIBLE
        view.findViewById<ColorPickView>(R.id.colorPick).setOnColorChangedListener {
            // Each channel byte is scaled to 0..100. For example, 0xFF8000 gives cR 100, cG
            // 128*100/255 = 50.196 and cB 0.
            cR = ((it shr 16) and 0xff) * 100 / 255f
            cG = ((it shr 8) and 0xff) * 100 / 255f
            cB = (it and 0xff) * 100 / 255f
        }
        view.findViewById<ImageView>(R.id.followBtn).isSelected = follow
        view.findViewById<ImageView>(R.id.flashBtn).isSelected = flash
        view.findViewById<ImageView>(R.id.breathBtn).isSelected = breath
        // The mode handlers ignore a tap on the mode that is already active, so the same mode is
        // not resent.
        view.findViewById<ImageView>(R.id.breathBtn).setOnClickListener {
            if (!breath) {
                breath = true
                flash = false
                follow = false
                flushBtn()
            }
        }
        view.findViewById<ImageView>(R.id.flashBtn).setOnClickListener {
            if (!flash) {
                breath = false
                flash = true
                follow = false
                flushBtn()
            }
        }
        view.findViewById<ImageView>(R.id.followBtn).setOnClickListener {
            if (!follow) {
                breath = false
                flash = false
                follow = true
                flushBtn()
            }
        }
        view.findViewById<ImageButton>(R.id.powerBtn).setOnClickListener {
            applyNow()
        }
        // Each reload passes through here again, replacing the listeners and resetting the channel
        // fields to the server's values.
        initialized = true
    }

    /**
     * 刷新操作
     */
    private fun flushBtn() {
        view.findViewById<ImageView>(R.id.followBtn).isSelected = follow
        view.findViewById<ImageView>(R.id.flashBtn).isSelected = flash
        view.findViewById<ImageView>(R.id.breathBtn).isSelected = breath
        applyNow()
    }

    private fun applyNow() {
        if (initialized) {
            val r = cR?.toInt() ?: 0
            val g = cG?.toInt() ?: 0
            val b = cB?.toInt() ?: 0
            val w = cW?.toInt() ?: 0
            // Flash maps to 7, breath maps to 8, and otherwise follow maps to 9.
            val modeType = if (flash) 7 else if (breath) 8 else 9
            // The floats are truncated, so a cG of 50.196 is sent as 50.
            AppApi.updateEquipmentConfig(userEquipmentId,
                    null, null, null, null,
                    null, null, 0, 3, r, g, b, w, 0, modeType)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(BiConsumer { result, throwable ->
                        throwable?.let {
                            // Send errors are only logged, with no toast and no reload.
                            it.printStackTrace()
                        } ?: activity?.let {
                            if (it.isFinishing) return@let
                            ToastUtil.show(result.message)
                            //刷新数据
                            loadData()
                        }
                    })
        }
    }

    override fun progressChange(progress: Int) {
        // The slider only stores the value. It goes out with the next applyNow, from the power
        // button or a mode change.
        cW = progress.toFloat()
    }
}
