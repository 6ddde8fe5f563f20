/*
 * An RxJava Function that reads a ResponseBody, passes its text through AESUtils.Decrypt, and
 * parses the result with the shared AppApiManager.gson into BaseResult<Data>. The TypeToken built
 * by the chosen constructor tells Gson what type data is.
 */
package com.example.shop.network

import android.util.Log
import com.example.shop.utils.LogUtil
import com.fx.fish.utils.AESUtils
import com.fx.fish.utils.DataInfo
import com.google.gson.reflect.TypeToken
import io.reactivex.functions.Function
import java.lang.reflect.Type
import okhttp3.ResponseBody

class DecryptResultFunction<Data> : Function<ResponseBody, BaseResult<Data>>{

    /**
     * Holds the full parameterized type, because Data is erased at runtime and Gson would
     * otherwise not know it.
     */
    private var type: TypeToken<BaseResult<Data>>

    /**
     * Uses Object as the argument, so Gson fills data with its default maps, lists, numbers and
     * strings.
     */
    constructor() : this(Any::class.java)

    constructor(clazz: Class<Data>) {
        this.type = TypeToken.getParameterized(BaseResult::class.java, clazz) as TypeToken<BaseResult<Data>>
    }

    constructor(typeArgument: Type) {
        this.type = TypeToken.getParameterized(BaseResult::class.java, typeArgument) as TypeToken<BaseResult<Data>>
    }

    /**
     * The body is read fully and closed in finally, even if Decrypt throws. Parsing happens only
     * after the body is closed.
     */
    override fun apply(responseBody: ResponseBody): BaseResult<Data> {
        val json: String
        try {
            json = AESUtils.Decrypt(responseBody.string())
            if (Log.isLoggable("json", Log.DEBUG)) LogUtil.d("json",json)

        } finally {
            responseBody.close()
        }
        return AppApiManager.gson.fromJson<BaseResult<Data>>(json, type.type)


    }

    /**
     * 解析以DataInfo<T>包装的数据
     */
    companion object {
        /**
         * Wraps the element type, so simpleDataInfo(User::class.java) parses into
         * BaseResult<DataInfo<User>>.
         */
        fun <T> simpleDataInfo(clazz: Class<T>): DecryptResultFunction<DataInfo<T>> {
            return DecryptResultFunction(
                TypeToken.getParameterized(
                    DataInfo::class.java,
                    clazz
                ).getType()
            )
        }
    }
}
