/*
 * Declares Retrofit calls that return an Observable of the raw response: a parameter map sent to
 * one handler as POST form fields or as a GET query, or a GET of any URL.
 */
package com.fx.fish.utils

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface BaseApi {

    @FormUrlEncoded
    @POST("RequestController.ashx")
    fun rxPost(@FieldMap params: Map<String, String>): Observable<Response<ResponseBody>>

    @GET("RequestController.ashx")
    fun rxGet(@QueryMap params: Map<String, String>): Observable<Response<ResponseBody>>

    @GET
    fun rxGet(@Url url: String): Observable<Response<ResponseBody>>

    companion object {
        const val HOST = "http://app.example/API/app/"
    }

}
