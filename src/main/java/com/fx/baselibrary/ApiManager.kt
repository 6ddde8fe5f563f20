/*
 * Builds an OkHttpClient and Retrofit from a ModuleHelper's host and interceptor, and exposes Rx
 * observables for GET, POST and file downloads over them. A routing interceptor chooses a
 * registered interceptor by URL regex on every request, so later registrations reach the same
 * client. rxGet and rxPost unwrap bodies through compose, while rxDownload streams a body to a
 * file and emits progress percentages. The companion helpers use a fresh default client, and
 * setCookie writes into the WebView cookie store.
 */
package com.fx.baselibrary

import android.support.annotation.NonNull
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.fx.baselibrary.ext.DelegatesExt
import com.fx.baselibrary.module.ModuleHelper
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Each instance builds its own client, Retrofit and BaseApi, and starts with the module's
 * interceptor already registered.
 */
class ApiManager(module: ModuleHelper){

    /**
     * Set once in init from the Retrofit instance; rxGet, rxPost and the one-argument rxDownload
     * all go through it.
     */
    internal var baseApi: BaseApi by DelegatesExt.notNullSingleValue()
    var gson = Gson()
    /**
     * Keys are regex patterns matched against the whole request URL. Each registration swaps in a
     * new map, and registering the same pattern again replaces the earlier interceptor.
     */
    private var interceptors: Map<String, Interceptor> = HashMap()
    private var client: OkHttpClient? = null
    private var retrofit: Retrofit? = null

    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(
                        object : Interceptor {
                            override fun intercept(chain: Interceptor.Chain?): okhttp3.Response? {
                                val url = chain?.request()?.url()?.url().toString()
                                // 只有恰好一个已注册的正则匹配当前 url 时才交给对应拦截器
                                val chainInterceptors = interceptors.filter { it.key.toRegex().matches(url) }
                                // Zero matches and overlapping matches both fall through to a
                                // plain proceed; if '.*api.*' and '.*login' both match a URL,
                                // neither runs.
                                return if (chainInterceptors.size == 1) {
                                    chainInterceptors.values.first().intercept(chain)
                                } else {
                                    chain?.proceed(chain.request())
                                }
                            }
                        }
                )
                .build()

        // Retrofit rejects a base URL that does not end in '/', so module.host must end with one.
        retrofit = Retrofit.Builder()
                .baseUrl(module.host)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        baseApi = retrofit!!.create(BaseApi::class.java)

        // Registering after build still works because the routing interceptor reads the map on
        // every request.
        registerInterceptor(module.interceptor)
    }

    fun registerInterceptor(interceptor: Pair<String, Interceptor>){
        interceptors = interceptors.plus(interceptor)
    }

    /**
     * Retrofit gives a null body for non-2xx responses, so the !! turns such a response into an
     * error on the stream.
     */
    val compose: (Observable<Response<ResponseBody>>) -> Observable<ResponseBody> = { observable ->
        observable.map { t: Response<ResponseBody> -> t.body()!! }
    }

    fun rxDownload(@NonNull url: String): Observable<ResponseBody> =
            baseApi.rxGet(url).map { t: Response<ResponseBody> -> t.body()!! }

    /**
     * Runs the blocking call on whatever thread subscribes, so the caller picks the scheduler.
     * Emits 0, then each new integer percentage as bytes are written to the file.
     */
    fun rxDownload(url: String, toFile: File, listener: (String) -> File?): Observable<Int> {
        var downLoadFile = toFile
        return Observable.create<Int> { sub ->
                var input: InputStream? = null
                var out: OutputStream? = null
                try {
                    val response = client!!.newCall(Request.Builder().url(url).build()).execute()
                    if (response.isSuccessful) {
                        // A header 'attachment;filename=docs/a.pdf' yields 'a.pdf'; the listener
                        // may return another target file, and null keeps toFile.
                        response.header("Content-Disposition")?.let {
                            downLoadFile = listener(fileNameOf(it))?:toFile
                        }
                        input = response.body()!!.byteStream()
                        val totalLength = response.body()!!.contentLength()
                        out = FileOutputStream(downLoadFile)
                        val data = ByteArray(1024)
                        var current: Long = 0
                        var lastpercent = 0
                        sub.onNext(0)
                        var count = input.read(data)
                        while (count != -1) {
                            current += count.toLong()
                            // contentLength is -1 when the size is unknown; progress then stays
                            // at 0. A body of 2048 bytes after the first 1024-byte read gives 50.
                            val percent = if (totalLength > 0) (100 * current / totalLength).toInt() else 0
                            Log.d(javaClass.simpleName,"tlength:${totalLength},total:${current},percent:${percent}")
                            out.write(data, 0, count)
                            // Only changes are emitted, so many 1024-byte reads within the same
                            // percent produce one value.
                            if (lastpercent != percent) {
                                sub.onNext(percent)
                            }
                            lastpercent = percent
                            count = input.read(data)
                        }
                        sub.onComplete()
                        out.flush()
                        out.close()
                        input.close()
                    } else {
                        // For a non-2xx status, release the connection and fail with the code, for
                        // example 'HTTP 404'.
                        response.close()
                        sub.onError(IOException("HTTP " + response.code()))
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    sub.onError(e)
                } finally {
                    if (input != null) {
                        try {
                            input.close()
                        } catch (ioe: IOException) {
                            ioe.printStackTrace()
                        }
                    }
                    if (out != null) {
                        try {
                            out.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
    }

    /**
     * Sends a BaseApi POST and unwraps the body through compose, so non-2xx responses surface as
     * errors.
     */
    val rxPost: (String, Map<String, String>) -> Observable<ResponseBody> =
            { url, params ->
                baseApi.rxPost(url, params).compose(compose)
            }


    val rxGet: (String, Map<String, String>) -> Observable<ResponseBody> =
            { url, params ->
                baseApi.rxGet(url, params).compose(compose)
            }

    /**
     * Strips the exact 'attachment;filename=' prefix, then anything up to the last slash or
     * backslash.
     */
    private fun fileNameOf(disposition: String): String =
            disposition.replace("attachment;filename=", "")
                    .substringAfterLast('/')
                    .substringAfterLast('\\')

    /**
     * URL-encodes keys and values and joins them with '&'; {a='x y', b='1&2'} gives
     * 'a=x+y&b=1%262', and an empty map yields an empty string.
     */
    private fun toQueryString(params: Map<String,String>): String {
        val sb = StringBuilder()
        for ((key, value) in params) {
            if (sb.isNotEmpty())
                sb.append('&')
            sb.append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"))
        }
        val result = sb.toString()
        if (Log.isLoggable(javaClass.simpleName, Log.DEBUG)) Log.d(javaClass.simpleName,result)
        return result
    }

    interface DownloadCallBack{
        fun loadCompleted(json: String)

        fun loadFail(throwable: Throwable)
    }

    companion object {

        /**
         * Uses a new default client per call, so the registered interceptors do not apply; emits
         * the body text whatever the status code, on a new thread.
         */
        fun simpleGet(url: String): Observable<String> = Observable.create<String> { sub ->
            val request = Request.Builder().url(url).get().build()
            val okHttpClient = OkHttpClient.Builder().build()
            val response = okHttpClient.newCall(request).execute()
            sub.onNext(response.body()!!.string())
            sub.onComplete()
        }.subscribeOn(Schedulers.newThread())

        /**
         * Sends params as a form body, and null params send an empty form. The client and
         * threading match simpleGet.
         */
        fun simplePost(url:String, params: Map<String, String>?): Observable<String> = Observable.create<String> { sub ->
            val bodyBuilder = FormBody.Builder()
            if (params != null) {
                params.keys.forEach { key ->
                    bodyBuilder.add(key, params[key])
                }
            }
            val request = Request.Builder().url(url).post(bodyBuilder.build()).build()
            val okHttpClient = OkHttpClient.Builder().build()
            val response = okHttpClient.newCall(request).execute()
            sub.onNext(response.body()!!.string())
            sub.onComplete()
        }.subscribeOn(Schedulers.newThread())
    }

    fun setCookie(cookie:String) {
        // CookieSyncManager.getInstance fails unless createInstance ran first, so this call must
        // precede sync.
        CookieSyncManager.createInstance(BaseApplication.instance)
        val cookieManager = CookieManager.getInstance()
        cookieManager?.let {
            // The cookie is stored for the Retrofit base URL, so it applies to that host in
            // WebView.
            it.setCookie(retrofit!!.baseUrl().url().toString(),cookie)
            CookieSyncManager.getInstance().sync()
        }
    }

}
