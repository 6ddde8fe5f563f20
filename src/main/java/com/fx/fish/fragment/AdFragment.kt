/*
 * Shows a full-screen ad image from the url argument, with a skip label that counts down. Tapping
 * skip or letting the five-second countdown finish both lead to toMain. That sends the user to
 * MainActivity if logged in or to LoginActivity otherwise, then closes the host activity. The
 * countdown subscription is kept so onDestroy can stop it.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.widget.FixedLinearLayout
import com.fx.fish.R
import com.fx.fish.activity.MainActivity
import com.fx.fish.ext.Ext
import com.squareup.picasso.Picasso
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class AdFragment : BaseFragment() {
    private var countdownDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.ad_layout, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The host's title bar is hidden so the ad fills the screen.
        activity.window.decorView.findViewById<FixedLinearLayout>(R.id.titleBar).visibility = View.GONE
        Picasso.with(context).load(arguments.getString("url")).fit().into(this.view.findViewById<ImageView>(R.id.adImage))
        this.view.findViewById<TextView>(R.id.skip).setOnClickListener({
            toMain()
        })
        // Emits 0..4 one second apart starting immediately, so the label counts 5 down to 1; the
        // completion, delayed by a second, leaves after five seconds.
        countdownDisposable = Flowable.intervalRange(0, 5, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { tick -> this.view.findViewById<TextView>(R.id.skip).text = "跳过${5 - tick}" }
                .delay(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .doOnComplete({
                    toMain()
                }).subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so it cannot call toMain after the fragment is gone.
        countdownDisposable?.dispose()
    }

    private fun toMain() {
        // Skip and the countdown can both call this; once finish has run, isFinishing makes later
        // calls do nothing.
        if (activity != null && !activity.isFinishing) {
            with(Ext) {
                // Inside with(Ext) this resolves to the BaseFragment variant, which opens
                // LoginActivity itself when logged out.
                if (checkLogin()) {
                    val act = activity
                    act.startActivity(Intent(act, MainActivity::class.java))
                }
            }
            activity.finish()
        }
    }
}
