/*
 * Hosts a single WebView that loads the "url" argument and styles the host activity's title bar
 * from the "titleColor" and "navColor" arguments. onCreateView styles the title bar and returns
 * the WebView as the whole view; onViewCreated then configures the WebView and starts the load.
 * The optional "title" argument, kept in mTitle, overrides page titles both when a page reports
 * its title and when back navigation refreshes the activity title. Back presses walk the WebView's
 * history before the host gets them.
 */
package com.fx.baselibrary.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.fx.baselibrary.BaseApplication
import com.fx.baselibrary.R
import com.fx.baselibrary.activity.CommonFragmentActivity
import com.fx.baselibrary.util.BackCallback

import java.io.File

@Suppress("CAST_NEVER_SUCCEEDS")
open class BaseWebViewFragment : BaseFragment(), BackCallback {

    /**
     * Built on first access, which is in onCreateView once the fragment has a context; subclasses
     * may override it to supply their own WebView.
     */
    protected open val mWebView: WebView by lazy {
        WebView(context)
    }

    /**
     * When non-null this fixed title beats any page or history title.
     */
    private var mTitle: String? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupTitleBar()
        return mWebView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        initWebView()
        val url = arguments.getString("url")
        // Read before loadUrl, so the override is already in place when the page title is
        // reported.
        mTitle = arguments.getString("title")
        Log.d(this::class.java.simpleName, url)
        mWebView.loadUrl(url)
    }

    private fun setupTitleBar() {
        val act = activity
        if (act is CommonFragmentActivity) {
            act.setCustomTitleColor(Color.WHITE)
        }

        // getInt gives 0 for a missing key, and Color.TRANSPARENT is 0, so without "titleColor"
        // the title text keeps its current color.
        val textColor = arguments.getInt("titleColor")
        if (textColor != Color.TRANSPARENT) {
            val title = activity.findViewById(R.id.mainTitle) as TextView?
            title?.setTextColor(textColor)
        }

        val titleBar = activity.findViewById(R.id.main_titlebar) as View?
        if (titleBar != null) {
            titleBar.visibility = View.VISIBLE
            // A missing "navColor" reads as 0, which makes the bar background fully transparent.
            titleBar.setBackgroundColor(arguments.getInt("navColor"))
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun initWebView() {
        val webSetting = mWebView.settings
        webSetting.javaScriptEnabled = true
        webSetting.cacheMode = WebSettings.LOAD_DEFAULT

        configureAppCache(webSetting)
        configureDOMStorage(webSetting)
        webSetting.setBuiltInZoomControls(true)
        webSetting.setDisplayZoomControls(false)
        // Together with the wide viewport, pages are laid out at their declared width and zoomed
        // out to fit the screen.
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true)

        mWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                val act = activity
                // The title can arrive after the fragment is detached or the activity is closing,
                // so it is only applied to a live activity.
                if (act != null && !act.isFinishing) {
                    act.title = mTitle ?: title
                }
            }
        })
        mWebView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false
            }
        })

    }

    protected fun configureAppCache(settings: WebSettings) {
        settings.setAppCacheEnabled(true)
        // Directory under the app's private storage; the DOM storage setup uses a sibling
        // "database" directory the same way.
        val cacheDir = BaseApplication.instance.getDir("cache", Context.MODE_PRIVATE).path
        ensureExistence(cacheDir)
        settings.setAppCachePath(cacheDir)
    }

    protected fun configureDOMStorage(settings: WebSettings) {
        //web storage API
        settings.setDomStorageEnabled(true)
        settings.setDatabaseEnabled(true)
        val dir = BaseApplication.instance.getDir("database", Context.MODE_PRIVATE).path
        settings.setDatabasePath(dir)
    }

    private fun ensureExistence(cacheDir: String) {
        val f = File(cacheDir)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * Consumes the press only when there is an earlier page; otherwise returns false so the caller
     * handles back itself.
     */
    override fun onBackPressed(): Boolean {
        var consumed = false
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack()
            activity.title = getCurrentTitle()
            consumed = true
        }
        return consumed
    }

    /**
     * Returns the current history entry's title only when there are at least two entries, else an
     * empty string, and mTitle replaces either. For example, after visiting two pages with no
     * "title" argument, index 1 gives the second page's title.
     */
    fun getCurrentTitle(): String {
        var currentTitle = ""
        val history = mWebView.copyBackForwardList()
        if (history != null && history.size > 1) {
            val item = history.getItemAtIndex(history.currentIndex)
            if (item != null) {
                currentTitle = item.title
            }
        }

        if (mTitle != null) {
            currentTitle = mTitle!!
        }
        return currentTitle
    }
}
