/*
 * Starts by requesting permissions, and start runs once they are settled. On the first run, start
 * marks the boot pages shown and displays them. Later runs ask AppApi.AppStart for an ad image:
 * with a URL it opens AdFragment and finishes; otherwise, or on a request error, toNext picks
 * MainActivity or LoginActivity by login state.
 */
package com.fx.fish.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.ext.Preference
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.adapter.SplashBootViewPagerAdapter
import com.fx.fish.fragment.AdFragment
import com.fx.fish.fragment.startFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.PermissionUtils
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The launcher. It asks for the app's permissions; then, on the first run, it shows the boot pages
 * (the last one goes on); later it shows the start ad when the server gives one, else it goes
 * straight to MainActivity or LoginActivity.
 */
class SplashActivity : BaseActivity() {
    /**
     * Persisted flag, set before the pages appear, so the boot pages show only once even if the
     * user leaves midway.
     */
    private var bootShown by Preference("bootShown", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // When this returns true, start runs at once. Otherwise it runs only from
        // onRequestPermissionsResult.
        if (PermissionUtils.requestPermission(this, PERMISSION_REQUEST)) start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults are not read, so start runs whatever the user chose.
        if (requestCode == PERMISSION_REQUEST) start()
    }

    private fun start() {
        if (!bootShown) {
            bootShown = true
            findViewById<ViewPager>(R.id.bootPager).run {
                setPageTransformer(false, SplashBootViewPagerAdapter.BootPageTransformer())
                adapter = SplashBootViewPagerAdapter(this@SplashActivity).apply { updateData(listOf(1, 2, 3)) }
            }
            return
        }
        // The ad URL is the IMGURL value of the first dataInfo entry. A null or empty URL, a
        // failed result, or an error all lead to toNext.
        AppApi.AppStart().observeOn(AndroidSchedulers.mainThread()).subscribe({ result ->
            val url = result.data?.dataInfo?.firstOrNull()?.get("IMGURL") as String?
            if (result.success() && !url.isNullOrEmpty()) {
                // AdFragment gets the URL under "url" and decides where to go after the ad.
                startFragment(AdFragment::class.java.name, Bundle().apply { putString("url", url) })
                finish()
            } else {
                toNext()
            }
        }, { toNext() })
    }

    private fun toNext() {
        // The login state alone chooses between MainActivity and LoginActivity.
        val next = if (App.loginManager.hasLogin()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    companion object {
        private const val PERMISSION_REQUEST = 1
    }
}
