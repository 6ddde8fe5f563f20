/*
 * Shows a warranty-card page inside a WebView, with a navigation bar that hides the left icon and
 * offers a scan action on the right. Tapping the right text opens ScanFragment in
 * AppFragmentActivity with no arguments. The page URL carries the logged-in user's id, so nothing
 * is loaded without one.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity

class RepairFragment:BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.repair_layout,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is null when loginManager has no userInfo. The WebView then stays empty.
        val userId = App.loginManager.userInfo?.userId

        requireView().findViewById<TextView>(R.id.navTitle)
            .setText("保修卡")

        requireView().findViewById<ImageView>(R.id.navLeftIcon)
            .visibility = View.INVISIBLE

        requireView().findViewById<TextView>(R.id.navRightText)
            .setText("扫一扫")

        requireView().findViewById<TextView>(R.id.navRightText)
            .visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.navRightText)
            .setOnClickListener {

                val intent = Intent(context,
                    AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME,
                    ScanFragment::class.java.name)
                // The cast picks the Bundle-taking putExtra overload, because a bare null would
                // match several overloads.
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE,
                    null as Bundle?)
                startActivity(intent)

            }

        if (userId!=null){
            // The user id is appended as the uid query parameter.
            val url = "https://repair.example/care.aspx?uid=$userId"

            requireView().findViewById<WebView>(R.id.repair_webview).loadUrl(url)
        }


    }
}
