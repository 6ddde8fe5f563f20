package com.fx.baselibrary

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * The generic calls of ApiManager: each names its own url, relative to the module's host.
 */
interface BaseApi {
    /**
     * The Response wrapper delivers every HTTP status as a value, so a non-2xx reply is not an
     * error of the Observable.
     */
    @GET
    fun rxGet(@Url url: String): Observable<Response<ResponseBody>>

    @GET
    fun rxGet(@Url url: String, @QueryMap params: Map<String, String>): Observable<Response<ResponseBody>>

    /**
     * FieldMap needs FormUrlEncoded; a null key or value in params throws when the call is made.
     */
    @FormUrlEncoded
    @POST
    fun rxPost(@Url url: String, @FieldMap params: Map<String, String>): Observable<Response<ResponseBody>>
}
