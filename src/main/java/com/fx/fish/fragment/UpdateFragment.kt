/*
 * Shows the installed app version, asks the server for the newest Android release and offers to
 * open its download link. onViewCreated reads the PackageInfo once, fills the labels and calls
 * loadData, and tapping the update row calls loadData again. loadData runs the request, shows a
 * loading state until it ends, and hands a successful result to bindData. bindData shows the
 * server's version and, if versionCompare finds the installed one older, opens an alert whose
 * button calls download. download opens the link with ACTION_VIEW, pinned to the default browser
 * found by defaultBrowser when there is one.
 */
package com.fx.fish.fragment

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.entity.UpdateInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.Utils

import io.reactivex.android.schedulers.AndroidSchedulers

class UpdateFragment: BaseFragment(){
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater!!.inflate(R.layout.update_layout,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The nav title is not in this fragment's layout, so it is looked up through the host
        // activity's decor view.
        val decView = activity.window.decorView
        val packageInfo = context.packageManager.getPackageInfo(
            context.packageName, 0)
        decView.findViewById<TextView>(R.id.navTitle).text = "检查更新"
        getView().findViewById<TextView>(R.id.currentVersion).text ="当前版本："+ packageInfo.versionName
        // Until a response arrives, the latest-version label shows the installed version; bindData
        // replaces it.
        getView().findViewById<TextView>(R.id.lastVersion).text = "最新版本：".plus(packageInfo.versionName)

        loadData(packageInfo)

        // Each tap starts a new request and adds another disposable to compositeDisposable, so
        // repeated taps can run requests side by side.
        getView().findViewById<LinearLayout>(R.id.updateContainer).setOnClickListener {
            loadData(packageInfo)
        }
    }

    private fun loadData(packageInfo: PackageInfo) {
        // singleOrError turns the stream into a Single, which fails if the source emits no item or
        // more than one.
        compositeDisposable.add(AppApi.appAutoUpdate()
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }.doAfterTerminate {
                hideLoading()
            }.subscribe { result, error ->
                error?.run {
                    this.printStackTrace()
                }
                result?.run {
                    // Results that are not successful are dropped without any message.
                    if (result.success()) {
                        bindData(result, packageInfo)
                    }
                }
            })
    }

    private fun bindData(
        result: BaseResult<DataInfo<UpdateInfo>>,
        packageInfo: PackageInfo
    ) {
        // Only the first UpdateInfo in the list is used; null data or an empty list leaves the
        // screen unchanged.
        if (result.data != null && !result.data!!.dataInfo.isNullOrEmpty()) {
            val dataInfo = result.data!!
            val updateInfo = dataInfo.dataInfo.get(0)
            val lastVersion = updateInfo.androidVersion

            view.findViewById<TextView>(R.id.lastVersion).text = "最新版本：".plus(lastVersion)

            val currentVersion = packageInfo.versionName
            // Example: installed "1.2.9" against server "1.2.10" gives -1 on the third part,
            // because the longer part wins, so the alert opens. A null androidVersion throws here.
            if (versionCompare(currentVersion, lastVersion!!)<0){
                Utils.showAlert(context, updateInfo.androidUpdataRemark,
                    {
                        download(updateInfo.androidUrl!!)
                    }, null, "立即更新", null)
            }
        }
    }

    // Compares dotted versions part by part: a longer part is the larger one, equal lengths compare as text.
    private fun versionCompare(v1: String, v2: String): Int {
        // split takes a regex, so the dot is escaped to match a literal '.'.
        val versionArr1 = v1.split("\\.".toRegex()).toTypedArray()
        val versionArr2 = v2.split("\\.".toRegex()).toTypedArray()
        val len: Int = Math.min(versionArr1.size, versionArr2.size)

        var diff = 0
        for (i in 0 until len){
            if (versionArr1[i].length>versionArr2[i].length){
                diff = 1
                break;
            } else if (versionArr1[i].length < versionArr2[i].length){
                diff = -1
                break;
            } else {
                // String.compareTo can return any sign-carrying number, for example "1.3" against
                // "1.5" gives -2, so callers must test only the sign.
                diff = versionArr1[i].compareTo(versionArr2[i])
                if (diff != 0) {
                    break;
                }
            }
        }

        // When all shared parts match, the version with more parts is larger: "1.2" against
        // "1.2.0" gives -1.
        diff = if (diff != 0) diff else versionArr1.size - versionArr2.size
        return diff
    }

    private fun download(url:String) {
        var intent = Intent(Intent.ACTION_VIEW)
        // The link opens in a new task, apart from this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(url)
        val componentName = defaultBrowser()
        if (componentName!=null){
            // setPackage limits resolution to that browser; with no preferred browser, the system
            // resolves the intent itself.
            intent.setPackage(componentName.packageName)
        }

        try{
            // A failure to start, such as no app handling the URL, is only logged.
            context.startActivity(intent)
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    // Returns the activity the user picked as default handler for http/https links, if any.
    private fun defaultBrowser(): ComponentName? {
        var component:ComponentName? = null
        val packageManager = context.packageManager
        val dhIFs:MutableList<IntentFilter> = mutableListOf()
        val dhActivities:MutableList<ComponentName> = mutableListOf()
        // Fills two parallel lists, where each filter's activity sits at the same index; the null
        // package name asks for preferences across all packages.
        packageManager.getPreferredActivities(dhIFs,dhActivities,null)
        for (index in dhIFs.indices){
            val dhIF = dhIFs[index]
            // A filter must cover both http and https; one set for a single scheme is skipped.
            if (dhIF.hasAction(Intent.ACTION_VIEW) &&
                dhIF.hasCategory(Intent.CATEGORY_BROWSABLE) &&
                dhIF.hasCategory(Intent.CATEGORY_DEFAULT) &&
                dhIF.hasDataScheme("http") &&
                dhIF.hasDataScheme("https")){
                component = dhActivities[index]
                break;
            }
        }
        return component
    }
}
