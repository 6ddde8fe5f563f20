/*
 * Drives the account screens against the test backend: registration by SMS code, the agreement
 * links, login, resetting and changing the password, profile edits with an avatar crop and upload,
 * logout, late replies and the update offer. Each test starts logged out, and accounts use fresh
 * phone numbers, so tests share no server state. Input goes through type, and asynchronous
 * outcomes are awaited with waitFor on a toast, a finishing screen or stored data. Results of
 * startActivityForResult are handed back through the shadow, because Robolectric does not route
 * them.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.fish.App
import com.fx.fish.R
import com.fx.fish.TestServer
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.LoginActivity
import com.fx.fish.activity.MainActivity
import com.fx.fish.click
import com.fx.fish.fragment
import com.fx.fish.hostOf
import com.fx.fish.idle
import com.fx.fish.lastToast
import com.fx.fish.loggedInUser
import com.fx.fish.newPhone
import com.fx.fish.openInHost
import com.fx.fish.registerAccount
import com.fx.fish.startNext
import com.fx.fish.utils.AppApi
import com.fx.fish.waitFor
import com.fx.fish.waitForReplies
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun loggedOut() {
        TestServer.backend
        App.loginManager.logout()
    }

    /** Types into the field, which then has the focus (Robolectric reports it through the shadow). */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).let {
        // The field becomes the activity's current focus first, as a tap would make it, and then
        // gets its text.
        shadowOf(this).setCurrentFocus(it)
        it.setText(text)
    }

    private fun login(phone: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.userName, phone)
        login.type(R.id.password, password)
        // Clearing toasts keeps lastToast null until this attempt shows one, so a toast from an
        // earlier attempt cannot end the wait at once.
        ShadowToast.reset()
        login.findViewById<View>(R.id.login).click()
        // A refused attempt ends in a toast; an accepted one finishes the login screen.
        waitFor { lastToast() != null || login.isFinishing }
        return login
    }

    @Test
    fun registersWithTheSmsCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.register).click()
        val screen = startNext()
        // With the phone empty, the refusal toast is already shown, so no wait is needed.
        screen.findViewById<View>(R.id.resendCode).click()
        assertEquals("手机号不能为空", lastToast())

        val phone = newPhone()
        screen.type(R.id.phoneView, phone)
        screen.findViewById<View>(R.id.resendCode).click()
        waitFor { lastToast() == "发送成功" }
        screen.type(R.id.passwordView, "abc123")
        screen.findViewById<CheckBox>(R.id.ruleCheckbox).isChecked = true
        // The backend refuses a code of 0 and the screen stays open, so the retry below uses the
        // code the backend recorded for this phone.
        screen.type(R.id.codeView, "0")
        screen.findViewById<View>(R.id.commit).click()
        waitFor { lastToast() == "验证码错误" }

        screen.type(R.id.codeView, TestServer.backend.lastSmsCode(phone))
        screen.findViewById<View>(R.id.commit).click()
        waitFor { screen.isFinishing }
        assertTrue(AppApi.login(phone, "abc123", "").blockingFirst().success())
    }

    @Test
    fun registerScreenLinksOpenTheAgreementAndThePrivacyPolicy() {
        val screen = openInHost<RegisterFragment>()
        val prefs = screen.getSharedPreferences("default", Activity.MODE_PRIVATE)
        // The screen fills both keys asynchronously; the links are read only once both are
        // present.
        waitFor { prefs.getString("agreement", "")!!.isNotEmpty() && prefs.getString("rule2", "")!!.isNotEmpty() }
        val label = screen.findViewById<CheckBox>(R.id.ruleCheckbox)
        // Each ClickableSpan on the label must start a host for BaseWebViewFragment whose bundle
        // carries the page url.
        val links = (label.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        val urls = links.map { link ->
            link.onClick(label)
            val page = shadowOf(screen).nextStartedActivity
            assertEquals(BaseWebViewFragment::class.java.name, page.getStringExtra(BaseConstant.FRAGMENT_NAME))
            page.getBundleExtra(BaseConstant.FRAGMENT_BUNDLE).getString("url")
        }
        assertTrue(urls[0].endsWith("/page/agreement"))
        assertTrue(urls[1].endsWith("/page/privacy"))
    }

    @Test
    fun logsInAndRefusesAWrongPasswordOrAnEmptyField() {
        val phone = registerAccount(password = "123456")
        // An empty phone and a wrong password must each end in a toast and start no activity.
        login("", "123456")
        assertEquals("手机号不能为空", lastToast())
        login(phone, "654321")
        assertEquals("用户名或密码错误", lastToast())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        login(phone, "123456")
        assertTrue(startNext() is MainActivity)
        assertTrue(App.loginManager.hasLogin())
        assertEquals(phone, App.loginManager.userInfo!!.mobile)
    }

    @Test
    fun resetsAForgottenPasswordBySms() {
        val phone = registerAccount(password = "123456")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgetPassword).click()
        val forget = startNext()
        forget.type(R.id.phoneView, phone)
        forget.findViewById<View>(R.id.resendCode).click()
        waitFor { lastToast() == "发送成功" }
        forget.type(R.id.codeView, TestServer.backend.lastSmsCode(phone))
        forget.findViewById<View>(R.id.commit).click()
        // Once the code is accepted, this screen finishes and starts the screen for the new
        // password.
        waitFor { forget.isFinishing }
        val change = startNext()
        change.type(R.id.newPasswordView, "newpass1")
        // Mismatched entries are refused at once, with no wait.
        change.type(R.id.newPasswordRepeatView, "newpass2")
        change.findViewById<View>(R.id.navRightText).click()
        assertEquals("两次输入的密码不同", lastToast())
        change.type(R.id.newPasswordRepeatView, "newpass1")
        change.findViewById<View>(R.id.navRightText).click()
        waitFor { lastToast() == "密码修改成功" }
        assertFalse(AppApi.login(phone, "123456", "").blockingFirst().success())
        assertTrue(AppApi.login(phone, "newpass1", "").blockingFirst().success())
    }

    @Test
    fun changesThePasswordWhileLoggedIn() {
        val user = loggedInUser(password = "123456")
        val screen = openInHost<ChangePasswordFragment>()
        // A wrong old password gets a toast and leaves the screen open; the same entries then
        // succeed with the right one.
        screen.type(R.id.oldPasswordView, "wrong1")
        screen.type(R.id.newPasswordView, "secret9")
        screen.type(R.id.newPasswordRepeatView, "secret9")
        screen.findViewById<View>(R.id.commit).click()
        waitFor { lastToast() != null }
        assertFalse(screen.isFinishing)
        screen.type(R.id.oldPasswordView, "123456")
        screen.findViewById<View>(R.id.commit).click()
        waitFor { screen.isFinishing }
        assertTrue(AppApi.login(user.mobile!!, "secret9", "").blockingFirst().success())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editsTheProfile() {
        loggedInUser()
        val profile = openInHost<ProfileFragment>()
        assertEquals("未设置", profile.findViewById<TextView>(R.id.nickName).text.toString())

        profile.findViewById<View>(R.id.nickNameView).click()
        val nick = startNext() as AppFragmentActivity
        nick.type(R.id.nickNameView, "小鱼")
        nick.findViewById<View>(R.id.navRightText).click()
        waitFor { nick.isFinishing }
        // The profile started this screen for a result; the shadow returns that intent with the
        // screen's result code, as Android would, and the profile then shows the new name.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, shadowOf(nick).resultCode, null)
        assertEquals("小鱼", profile.findViewById<TextView>(R.id.nickName).text.toString())

        profile.findViewById<View>(R.id.emailView).click()
        val mail = startNext() as AppFragmentActivity
        // An address with nothing after the at sign is refused at once with a toast.
        mail.type(R.id.emailView, "fish@")
        mail.findViewById<View>(R.id.navRightText).click()
        assertEquals("请输入正确的邮箱地址", lastToast())
        mail.type(R.id.emailView, "fish@example.com")
        mail.findViewById<View>(R.id.navRightText).click()
        waitFor { mail.isFinishing }
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, shadowOf(mail).resultCode, null)
        assertEquals("fish@example.com", profile.findViewById<TextView>(R.id.email).text.toString())

        // A 64 by 48 blue JPEG in the cache is the file the picker returns.
        val photo = File(profile.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Clicks the avatar, answers its GET_CONTENT request with the photo's file Uri and returns
        // the request that follows, which is the crop.
        fun pickPhoto(): Intent {
            profile.findViewById<View>(R.id.avatarView).click()
            val pick = shadowOf(profile).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            return shadowOf(profile).nextStartedActivityForResult.intent
        }
        // Toasts are counted from here; the first crop returns RESULT_CANCELED.
        ShadowToast.reset()
        shadowOf(profile).receiveResult(pickPhoto(), Activity.RESULT_CANCELED, null) // the crop cancelled
        val cropRequest = pickPhoto()
        // The crop activity is built from the component its request names; crop_done finishes it
        // and its result goes back to the profile.
        val crop = Robolectric.buildActivity(Class.forName(cropRequest.component!!.className) as Class<Activity>, cropRequest).setup().get()
        crop.findViewById<View>(R.id.crop_done).click()
        shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The upload is complete when the stored user's photoUrl points at the backend on
        // 127.0.0.1.
        waitFor { App.loginManager.userInfo!!.photoUrl?.startsWith("http://127.0.0.1") == true }
        assertEquals(1, ShadowToast.shownToastCount()) // only the finished crop was uploaded
    }

    @Test
    fun logsOutFromTheUserCentre() {
        loggedInUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Page 5 is the user centre; idle lets the pager create its fragment before it is looked
        // up.
        main.findViewById<ViewPager>(R.id.mainPager).currentItem = 5
        idle()
        val centre = main.supportFragmentManager.fragments.first { it is UserCenterFragment }
        centre.view!!.findViewById<View>(R.id.logout).click()
        // Logout clears the stored login synchronously, opens LoginActivity and finishes
        // MainActivity.
        assertFalse(App.loginManager.hasLogin())
        assertTrue(startNext() is LoginActivity)
        assertTrue(main.isFinishing)
    }

    /** Does [act] on the fragment's screen, leaves the screen at once, and returns what crashed once the reply came. */
    private inline fun <reified F : Fragment> leaveWhileWaiting(args: Bundle? = null, act: Activity.() -> Unit): List<Throwable> {
        // The first wait lets the screen's opening requests finish, so only the request started by
        // act is still running when the screen is destroyed.
        val screen = hostOf<F>(args).setup()
        waitForReplies()
        val crashes = mutableListOf<Throwable>()
        // While this handler is set, errors RxJava cannot deliver, such as those after a disposal,
        // land here instead of the thread's uncaught-exception handler.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            screen.get().act()
            screen.pause().stop().destroy()
            // Waiting until the reply is answered and handled lets a late reply reach the
            // destroyed screen.
            waitForReplies()
        } finally {
            RxJavaPlugins.setErrorHandler(null)
        }
        return crashes
    }

    @Test
    fun aReplyArrivingAfterTheUserLeftIsDropped() {
        val phone = loggedInUser().mobile!!
        // The email and nickname screens get an empty argument Bundle; the others get none.
        val crashes = mapOf(
            "email" to leaveWhileWaiting<ChangeEmailFragment>(Bundle()) {
                type(R.id.emailView, "fish@example.com"); findViewById<View>(R.id.navRightText).click()
            },
            "nickname" to leaveWhileWaiting<ChangeNicknameFragment>(Bundle()) {
                type(R.id.nickNameView, "小鱼"); findViewById<View>(R.id.navRightText).click()
            },
            "forgotten" to leaveWhileWaiting<ForgetPasswordFragment> {
                type(R.id.phoneView, phone); findViewById<View>(R.id.resendCode).click()
            },
            "register" to leaveWhileWaiting<RegisterFragment> {
                type(R.id.phoneView, newPhone()); findViewById<View>(R.id.resendCode).click()
            },
            "update" to leaveWhileWaiting<UpdateFragment> { findViewById<View>(R.id.updateContainer).click() })
        // Comparing with an empty map makes a failure name each screen whose late reply crashed,
        // together with its errors.
        assertEquals(mapOf<String, List<Throwable>>(), crashes.filterValues { it.isNotEmpty() })
    }

    @Test
    fun offersTheNewerVersion() {
        loggedInUser()
        openInHost<UpdateFragment>().let { screen ->
            waitFor { screen.findViewById<TextView>(R.id.lastVersion).text.toString() == "最新版本：2.0.0" }
        }
        // After the version text shows the backend's 2.0.0, a dialog with the expected positive
        // button must be open.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("立即更新", dialog.findViewById<TextView>(R.id.positive).text.toString())
    }
}
