/*
 * Hosts the user-centre screen: each navigation row opens AppFragmentActivity, naming the fragment
 * to show by class name and passing no bundle. The avatar leads to the profile through
 * Ext.requireLoginForAction, and logout clears the push alias and the login session before closing
 * the activity. onResume reads App.loginManager again each time the screen returns, so the name,
 * avatar and logout button reflect a login or logout done elsewhere.
 */
package com.fx.fish.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.ext.Ext
import com.fx.fish.utils.picasso.RoundedCornersTransform
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso

class UserCenterFragment : BaseFragment() {

    /**
     * A read-only delegate stored under the "serviceNumber" key, with an empty string as its
     * default.
     */
    private val serviceNumber by Preference("serviceNumber","")

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.user_center_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        getView().findViewById<TextView>(R.id.navTitle).text = "个人中心"
        // INVISIBLE hides the back icon but keeps its space, so the title stays where it is.
        getView().findViewById<ImageView>(R.id.navLeftIcon).visibility = View.INVISIBLE

        getView().findViewById<ImageView>(R.id.avatar).setOnClickListener {
            Ext.requireLoginForAction(this) {
                startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                    putExtra(BaseConstant.FRAGMENT_NAME, ProfileFragment::class.java.name)
                    // The cast selects the putExtra(String, Bundle) overload; a bare null would be
                    // ambiguous among putExtra overloads.
                    putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                })
            }
        }

        getView().findViewById<AppPreference>(R.id.message).setOnClickListener {
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, MessageConfigFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            })
        }

        getView().findViewById<LinearLayout>(R.id.updateView).setOnClickListener {
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, UpdateFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            })
        }

        getView().findViewById<AppPreference>(R.id.help).setOnClickListener {
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, HelpListFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            })
        }
        getView().findViewById<AppPreference>(R.id.newPage).setOnClickListener {
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, NewPageFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            })
        }

        getView().findViewById<AppPreference>(R.id.favorite).setOnClickListener {
            startActivity(Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, FavorListFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
            })
        }

        getView().findViewById<TextView>(R.id.logout).setOnClickListener {
            onLogoutClick()
        }

        // The number is written to the view, but the view is then set to GONE, so it takes no
        // space on screen.
        getView().findViewById<TextView>(R.id.serviceNumberView).text = ""+serviceNumber
        getView().findViewById<TextView>(R.id.serviceNumberView).visibility = View.GONE
    }

    private fun onLogoutClick() {
        // 1 is the sequence number JPush returns in its alias-operation callback.
        JPushInterface.deleteAlias(activity,1)
        // Logging out comes first, so the following requireLoginForAction call sees a logged-out
        // user.
        App.loginManager.logout()
        // Opens the login screen now that the user is logged out.
        Ext.requireLoginForAction(this) { }
        // Closes the hosting activity after the login screen has been requested.
        activity.finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here, not in onViewCreated, catches login changes made on screens opened from
        // this one.
        updateLoginStatus()
    }

    private fun updateLoginStatus() {
        val hasUserLogin = App.loginManager.hasLogin()
        view.findViewById<TextView>(R.id.logout).visibility = if(hasUserLogin) View.VISIBLE else View.INVISIBLE
        if(hasUserLogin) {
            // Clears the placeholder colour so it does not show behind a loaded photo.
            view.findViewById<ImageView>(R.id.avatar).setBackgroundResource(R.color.transparent)
            val userInfo = App.loginManager.userInfo!!
            // Only http or https photo URLs are loaded; otherwise the avatar keeps whatever image
            // it already had.
            if (URLUtil.isNetworkUrl(userInfo.photoUrl)) {
                Picasso.with(context)
                    .load(userInfo.photoUrl)
                    .transform(RoundedCornersTransform())
                    .into(view.findViewById<ImageView>(R.id.avatar))
            }
            val nickName = userInfo.nickName
            // mobile is unwrapped even when a nickname exists, so a null mobile throws before the
            // choice is made.
            val mobile = userInfo.mobile!!
            view.findViewById<TextView>(R.id.nickName).text = if(nickName.isNullOrEmpty()) mobile else nickName
        } else {
            view.findViewById<TextView>(R.id.nickName).text = ""
            // Restores the placeholder background and clears any photo left from a previous login.
            view.findViewById<ImageView>(R.id.avatar).setBackgroundResource(R.color.imgPlaceHolder)
            view.findViewById<ImageView>(R.id.avatar).setImageDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
}
