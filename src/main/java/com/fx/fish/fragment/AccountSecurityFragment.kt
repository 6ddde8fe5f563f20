/*
 * Shows the phone number given under PHONE_NUMBER with its middle digits hidden, and sets the
 * host's title.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R

class AccountSecurityFragment : BaseFragment() {
    companion object {
        val PHONE_NUMBER = "phone"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.account_security_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view belongs to the host activity's layout, so it is found through the window.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "账号安全验证"

        val phoneView = this.view.findViewById<TextView>(R.id.phoneNumber)
        val phoneNumber = arguments.getString(PHONE_NUMBER)
        phoneView.text = formatPhoneNumber(phoneNumber)
    }

    // Masks the middle digits of the phone number
    private fun formatPhoneNumber(phone: String) : String {
        // Replaces indices 3 to 8, so 12345678901 becomes 123******01; the number needs at least
        // nine characters.
        return phone.replaceRange(3, 9, "******")
    }
}
