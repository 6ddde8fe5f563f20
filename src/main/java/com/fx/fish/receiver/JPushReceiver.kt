/*
 * Handles JPush broadcasts by branching on the intent action. Registration, custom-message and
 * notification-received actions are only logged. Tapping a notification opens AppFragmentActivity,
 * showing BaseWebViewFragment for the "webUrl" in the notification's extra JSON or
 * MessageListFragment otherwise. A connection change sets App.JPUSH_CONNECT and, for a logged-in
 * user with stored info, sets a push alias built from the user's mobile number.
 */
package com.fx.fish.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import cn.jpush.android.api.JPushInterface

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.App
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.fragment.MessageListFragment

import org.json.JSONObject

class JPushReceiver : BroadcastReceiver() {

    companion object {
        val TAG = JPushReceiver::class.java.name
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        Log.d(TAG, "onReceive - " + intent.action)
        // Every broadcast is expected to carry extras; the !! throws before any branch runs if it
        // does not.
        Log.d(TAG, "bundle - " + bundle!!.toString())
        if (JPushInterface.ACTION_REGISTRATION_ID == intent.action) {
            val regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID)!!
            Log.d(TAG, "[MyReceiver] 接收Registration Id : $regId")
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED == intent.action) {
            Log.d(TAG, "收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE)!!)
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent.action) {
            Log.d(TAG, "收到了通知")
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
            Log.d(TAG, "用户点击打开了通知")

            val extra = bundle.getString(JPushInterface.EXTRA_EXTRA)
            Log.d(TAG, "" + extra)
            var fullUrl = ""
            // A null extra, invalid JSON or a missing "webUrl" key falls into the catch and leaves
            // fullUrl empty; for example, {"id":5} makes getString throw, so the message-list
            // branch is taken.
            try {
                val json = JSONObject(extra!!)
                fullUrl = json.getString("webUrl")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val args = Bundle()
            val openIntent = Intent(context, AppFragmentActivity::class.java)
            if (!TextUtils.isEmpty(fullUrl)) {
                args.putString("url", fullUrl)
                openIntent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
                openIntent.putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
                openIntent.putExtra("shouldStartMain", true)
                // NEW_TASK is required because startActivity is called with the receiver's Context
                // rather than an Activity.
                openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            } else {
                openIntent.putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
                openIntent.putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
                openIntent.putExtra("shouldStartMain", true)
                openIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(openIntent)
        } else if (JPushInterface.ACTION_CONNECTION_CHANGE == intent.action) {
            // Set whenever this action arrives; nothing in this receiver sets it back to false.
            App.JPUSH_CONNECT = true
            val regId = JPushInterface.getRegistrationID(context)
            Log.d(TAG, "registrationID$regId")
            if (App.loginManager.hasLogin()) {
                val user = App.loginManager.userInfo
                if (user != null) {
                    // The alias is "jpush" followed by the mobile number, e.g. mobile 12345 gives
                    // "jpush12345"; 1 is passed as the setAlias sequence number.
                    JPushInterface.setAlias(context, 1, "jpush" + user.mobile!!)
                }
            }
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.action)
        }

    }

}
