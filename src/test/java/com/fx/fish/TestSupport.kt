package com.fx.fish

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import backend.Backend
import com.example.shop.network.AppApiManager
import com.fx.baselibrary.BaseConstant
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

private val requestsRunning = AtomicInteger()

/**
 * The backend stand-in that every test talks to; the app is pointed at it before its first call.
 * The app's requests run off the main thread as on a phone, on a pool that counts them (waitForReplies).
 */
object TestServer {
    val backend: Backend by lazy {
        val pool = Executors.newCachedThreadPool()
        // Counted before it is handed to the pool, so a queued task not yet started still counts
        // as running.
        val io = Schedulers.from { task: Runnable ->
            requestsRunning.incrementAndGet()
            pool.execute { try { task.run() } finally { requestsRunning.decrementAndGet() } }
        }
        // Every Schedulers.io() task then goes through the counting pool.
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Port 0 takes any free port; the URL must be in the property before the app's first
        // request.
        Backend.start(0).also { System.setProperty("fish.api.url", it.baseUrl()) }
    }
}

/** Runs the main looper until every request that the app made is answered and its reply handled. */
fun waitForReplies() = waitFor { requestsRunning.get() == 0 && run { idle(); requestsRunning.get() == 0 } }

/**
 * Runs start at a different offset of up to 10^8 above 13000000000, so numbers rarely repeat
 * between runs; each call adds 1.
 */
private var phoneSeq = 13000000000L + System.nanoTime() % 100000000L

/** A phone number no account has yet. */
fun newPhone(): String = (phoneSeq++).toString()

/** Runs the main looper until the condition holds. */
fun waitFor(timeoutMs: Long = 8000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException once the timeout passes with the condition still false.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        // Gives the pool threads time to finish requests between looper runs.
        Thread.sleep(5)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Registers an account on the stand-in through the app's API, as RegisterFragment does. */
fun registerAccount(phone: String = newPhone(), password: String = "123456"): String {
    // Started first, so the API URL is set before these calls.
    TestServer.backend
    AppApi.registerVerificationCode(phone).blockingFirst()
    // Reads the code the backend recorded for this phone, so it must follow the code request.
    AppApi.ValidateVerificationCode(phone, TestServer.backend.lastSmsCode(phone)).blockingFirst()
    check(AppApi.AddUser(phone, password).blockingFirst().success())
    return phone
}

/** A new account, logged in as LoginActivity leaves it: its token and user stored. */
fun loggedInUser(password: String = "123456"): User {
    val phone = registerAccount(password = password)
    val user = AppApi.login(phone, password, "").blockingFirst().data!!.infoList!![0]
    // Later calls use this token.
    AppApiManager.tokenID = user.tokenID!!
    App.loginManager.saveUserInfo(user)
    return user
}

/** AppFragmentActivity hosting the fragment, as the app's screens start it, not yet created. */
inline fun <reified F : Fragment> hostOf(args: Bundle? = null): ActivityController<AppFragmentActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), AppFragmentActivity::class.java)
        .putExtra(BaseConstant.FRAGMENT_NAME, F::class.java.name)
        .putExtra(BaseConstant.FRAGMENT_BUNDLE, args)
    return Robolectric.buildActivity(AppFragmentActivity::class.java, intent)
}

/** Opens a fragment in AppFragmentActivity, as the app's screens do. */
inline fun <reified F : Fragment> openInHost(args: Bundle? = null): AppFragmentActivity = hostOf<F>(args).setup().get()

/** The activity that the app asked to start last, created and shown as Android would. */
fun startNext(): Activity {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?: error("no activity was started")
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

fun <T : Fragment> AppFragmentActivity.fragment(): T {
    @Suppress("UNCHECKED_CAST")
    return supportFragmentManager.fragments.first { it != null } as T
}

fun View.click() = performClick()

/** Installs a WeChat that the real OpenSDK accepts (its public signing certificate, read from the SDK). */
fun installWeChat() {
    // The signature is read from the SDK by reflection, so the installed package passes the SDK's
    // check.
    val cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        .apply { isAccessible = true }.get(null) as String
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"; signatures = arrayOf(Signature(cert))
        applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
    })
}

/** The share request that the OpenSDK last handed to WeChat (the activity it started). */
fun sentToWeChat(): SendMessageToWX.Req {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(intent?.component?.packageName == "com.tencent.mm") { "nothing was sent to WeChat" }
    return SendMessageToWX.Req().apply { fromBundle(intent.extras) }
}

/**
 * Keyed by identity: each lookup needs the same Intent object that was started.
 */
private val requestCodes = java.util.IdentityHashMap<Intent, Int>()

/**
 * Hands this finished activity's result to the activity that started it for a result, as Android
 * would (onActivityResult reaches the fragment that asked).
 */
fun Activity.deliverResultTo(caller: Activity) {
    // Each for-result start can be read only once, so all of them are saved here for later calls.
    generateSequence { shadowOf(caller).nextStartedActivityForResult }.forEach { requestCodes[it.intent] = it.requestCode }
    // Found only when this activity was built from the very Intent the caller started, as
    // startNext does.
    val requestCode = requestCodes[intent] ?: error("$this was not started for a result")
    shadowOf(caller).callOnActivityResult(requestCode, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    idle()
}
