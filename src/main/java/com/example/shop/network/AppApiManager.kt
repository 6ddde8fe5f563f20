/*
 * Builds one OkHttp client and a Retrofit BaseApi when the object is first used. Each request
 * function turns a parameter map into a URL-encoded query string, runs it through
 * AESUtils.Encrypt, and sends the result as the single "data" field through baseApi. The shared
 * compose function then unwraps each Retrofit Response into its body. rxDownload uses the same
 * client directly to stream a file and report percent progress.
 */
package com.example.shop.network

import android.content.Context
import android.util.Log
import com.fx.baselibrary.ext.Preference
import com.fx.fish.utils.AESUtils
import com.fx.fish.utils.BaseApi
import com.google.gson.Gson
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

object AppApiManager {
    /**
     * Read again on every rxPostWithToken call, through the Preference delegate stored under key
     * "token".
     */
    var tokenID: String by Preference("token", "")

    private var baseApi: BaseApi


    /**
     * Nullable, but init always assigns it before any member can run, which the !! in rxDownload
     * relies on.
     */
    private var client: OkHttpClient? = null
    var gson: Gson = Gson()
    private val compose: (Observable<Response<ResponseBody>>) -> Observable<ResponseBody>

    init {

        client = OkHttpClient.Builder().run {
            // log拦截器
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            })
            build()
        }

        // The base URL comes from system property "fish.api.url", or the default shown if it is
        // unset. Retrofit needs it to end in "/". Calls adapted to Observables subscribe on
        // Schedulers.io().
        val retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("fish.api.url", "http://api.shop.example/API/app/"))
            .client(client)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
        baseApi = retrofit.create(BaseApi::class.java)
        // Retrofit gives a null body for non-2xx responses, so body()!! throws inside map and the
        // Observable ends with onError.
        compose = { observable -> observable.map { it.body()!! } }
    }


    /**
     * MODE_PRIVATE replaces any existing config.txt in app-private storage. An IOException is only
     * logged, so callers never learn of a failure.
     */
    private fun writeToFile(data: String, context: Context) {
        try {
            val outputStreamWriter = OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE))
            outputStreamWriter.write(data)
            outputStreamWriter.close()
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }

    /**
     * 流式下载
     * @param url 下载连接
     * @param toFile 下载的文件
     * @param listener 根据服务器返回的文件名给出保存文件，返回null时使用toFile
     */
    fun rxDownload(url: String, toFile: File, listener: (fileName: String) -> File?): Observable<Int> {
        // Starts as toFile and changes only if the server sends Content-Disposition.
        var downLoadFile = toFile;
        // The blocking execute runs inside create, so every subscription starts a new download.
        return Observable.create {
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            try {
                val request = Request.Builder().url(url).build()
                val response = client!!.newCall(request).execute()
                if (response.isSuccessful) {
                    val contentDisposition = response.header("Content-Disposition")
                    if (contentDisposition != null) {
                        // The listener is called only when a name can be parsed; if fileNameOf or
                        // the listener returns null, toFile is used.
                        downLoadFile = fileNameOf(contentDisposition)?.let(listener) ?: toFile
                    }
                    inputStream = response.body()!!.byteStream()
                    val totalLength = response.body()!!.contentLength()
                    outputStream = FileOutputStream(downLoadFile)
                    val bytes = ByteArray(1024)
                    // Subscribers always see 0 before any bytes are copied.
                    it.onNext(0)
                    var count = inputStream!!.read(bytes)
                    var total = 0L
                    var lastpercent = 0
                    while (count != -1) {
                        total += count.toLong()
                        // For example, totalLength 2048 and total 1024 give 50. With an unknown
                        // length (-1), percent stays 0, so nothing is emitted after the initial 0.
                        val percent = if (totalLength > 0) (100 * total / totalLength).toInt() else 0
                        Log.d(javaClass.simpleName, "tlength:${totalLength},total:$total,percent:$percent")
                        outputStream.write(bytes, 0, count)
                        // Percent never decreases, so each value is emitted at most once.
                        if (lastpercent != percent) {
                            it.onNext(percent)
                        }
                        lastpercent = percent
                        count = inputStream.read(bytes)
                    }
                    it.onComplete()
                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                } else {
                    // The body is not read on failure; the error message carries the HTTP status
                    // code.
                    response.close()
                    it.onError(IOException("HTTP " + response.code()))
                }
            } catch (e: IOException) {
                e.printStackTrace()
                it.onError(e)
            } finally {
                // Also closes the streams when an IOException interrupts the copy partway through.
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (ioe: IOException) {
                        ioe.printStackTrace()
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

        }
    }


    /**
     * Removes the exact text "attachment;filename=", with no space and no quote handling, then
     * keeps only what follows the last / or \. For example, "attachment;filename=a/b.zip" gives
     * "b.zip". Empty, "." or ".." give null.
     */
    private fun fileNameOf(contentDisposition: String): String? {
        val name = contentDisposition.replace("attachment;filename=", "")
            .substringAfterLast('/')
            .substringAfterLast('\\')
        return if (name.isEmpty() || name == "." || name == "..") null else name
    }

    /**
     * The GET variant; the whole map is sent as one encrypted "data" parameter.
     */
    val rxGet: (Map<String, String>) -> Observable<ResponseBody> =
        { map: Map<String, String> ->
            mapOf(
                "data" to AESUtils.Encrypt(map.toQueryString())
            ).let { baseApi.rxGet(it) }.compose(compose)
        }

    /**
     * Keys and values are UTF-8 URL-encoded, so a space becomes +, and joined with & in map
     * iteration order. For example, {a="1 2", b="x"} gives "a=1+2&b=x". An empty map gives "".
     */
    internal fun Map<String, String>.toQueryString(): String {
        val result = StringBuilder()
        for (param in this) {
            if (result.isNotEmpty()) {
                result.append('&')
            }
            result
                .append(URLEncoder.encode(param.key, "UTF-8"))
                .append('=')
                .append(URLEncoder.encode(param.value, "UTF-8"))
        }
        return result.toString()
    }

    /**
     * Same encoding as rxGet, sent through baseApi.rxPost.
     */
    val rxPost: (Map<String, String>) -> Observable<ResponseBody> =
        { map -> mapOf("data" to AESUtils.Encrypt(map.toQueryString())).let { baseApi.rxPost(it) }.compose(compose)
        }

    /**
     * Works on a copy, so the caller's map is unchanged. The token is added under both "tokenID"
     * and "tokenid", overwriting any caller values for those keys.
     */
    val rxPostWithToken: (Map<String, String>) -> Observable<ResponseBody> =
        { map: Map<String, String> ->
            val httpMap = map.toMutableMap().also {
                it["tokenID"] = tokenID
                it["tokenid"] = tokenID
            }
            mapOf(
                "data" to AESUtils.Encrypt(httpMap.toQueryString())
            ).let { baseApi.rxPost(it) }.compose(compose)
        }
}
