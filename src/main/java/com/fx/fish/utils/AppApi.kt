/*
 * Wraps each server action in a function that returns an RxJava Observable of a BaseResult. Each
 * function hands its parameter map to one of three invokers on AppApiManager. These are rxGet,
 * rxPost and rxPostWithToken, chosen per action and not by caller input. The decoded body comes
 * from DecryptResultFunction in one of three forms: a Class for a plain model, a Gson
 * TypeToken-built type, or the simpleDataInfo helper that yields a DataInfo of the given class.
 * Optional arguments are added only when present. Nullable strings are dropped when null, or when
 * null or empty in some methods, and Int arguments are dropped at a -1 sentinel. Shared state is
 * limited to the persisted tokenID and the device location read from App.locationManager at call
 * time.
 */
package com.fx.fish.utils

import com.example.shop.network.AppApiManager
import com.example.shop.network.BaseResult
import com.example.shop.network.DecryptResultFunction
import com.example.shop.utils.LogUtil
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.fish.App
import com.fx.fish.entity.AdInfo
import com.fx.fish.entity.Comment
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceDetail
import com.fx.fish.entity.DeviceGroup
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.HeiBaiResult
import com.fx.fish.entity.HelpListItem
import com.fx.fish.entity.LampTemplateData
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.entity.Message
import com.fx.fish.entity.OtherePool
import com.fx.fish.entity.QuestionDetail
import com.fx.fish.entity.QuestionGroup
import com.fx.fish.entity.QuestionItem
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.entity.UpdateInfo
import com.fx.fish.entity.User
import com.fx.fish.entity.UserInfo
import com.google.gson.reflect.TypeToken

import io.reactivex.Observable

/**
 * Each call builds a string-only parameter map whose "type" entry names the server action. It then
 * maps the raw response into a BaseResult through DecryptResultFunction. Every value is converted to a String
 * before it goes into the map.
 */
object AppApi {
    private val time = 60

    /**
     * Backed by the Preference delegate under the key "token" with a default of "", so a read
     * before any token is stored yields an empty string; no method in this object assigns it, and
     * it is read only for the log line in addEquipmentTimeConfig.
     */
    var tokenID: String by Preference("token", "")

    /**
     * Sends Mobile and Password exactly as passed, with no trimming or validation, through rxGet;
     * the payload type is Any, so no model class is bound to the response.
     */
    fun AddUser(Mobile: String, Password: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddUser",
            "Mobile" to Mobile,
            "Password" to Password
        )
        return AppApiManager.rxGet.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Pins SendType to 1; callers needing any other send type must call SendVerificationCode
     * directly.
     */
    fun registerVerificationCode(Mobile: String): Observable<BaseResult<Any>> {
        return SendVerificationCode(Mobile, 1)
    }

    /**
     * SendType goes out as its decimal text, e.g. 1 becomes "1".
     */
    fun SendVerificationCode(Mobile: String, SendType: Int): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "SendVerificationCode",
            "Mobile" to Mobile,
            "SendType" to SendType.toString()
        )
        return AppApiManager.rxGet.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Uses rxPost rather than rxPostWithToken; the only other rxPost caller is AppStart.
     */
    fun ForgetPassword(Mobile: String, Password: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "ForgetPassword",
            "Mobile" to Mobile,
            "Password" to Password
        )
        return AppApiManager.rxPost.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Both the old and the new password are sent as given; comparing them or checking their
     * strength is left to the caller or the server.
     */
    fun ModifyPassword(oldPassword: String, newPassword: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "ModifyPassword",
            "oldPassword" to oldPassword,
            "newPassword" to newPassword
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Mobile and ValidateCode are passed as given; the result is untyped (Any), so the outcome has
     * to be read from the BaseResult wrapper itself.
     */
    fun ValidateVerificationCode(Mobile: String, ValidateCode: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "ValidateVerificationCode",
            "Mobile" to Mobile,
            "ValidateCode" to ValidateCode
        )
        return AppApiManager.rxGet.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Location and identity are collected at call time. Longitude and Latitude are whatever
     * App.locationManager holds at that moment, with no check for a fix, and EquipmentID comes
     * from BaseConstant.acquireIdentity(). Client is always "Android", and PushID carries
     * RegistionId. The response is decoded straight into UserInfo via the Class overload. This
     * method does not write tokenID.
     */
    fun login(UserName: String, Password: String, RegistionId: String): Observable<BaseResult<UserInfo>> {
        val params = mapOf(
            "type" to "Login",
            "UserName" to UserName,
            "Password" to Password,
            "Longitude" to App.locationManager.longitude.toString(),
            "Latitude" to App.locationManager.latitude.toString(),
            "EquipmentID" to BaseConstant.acquireIdentity(),
            "Client" to "Android",
            "PushID" to RegistionId
        )
        return AppApiManager.rxGet.invoke(params)
            .map(DecryptResultFunction(UserInfo::class.java))
    }

    /**
     * Every field is optional, and only the non-null ones are added; an empty string is still sent
     * because let only skips null. For example, UpdateUserInfo(NickName = "a") sends just "type"
     * and "NickName".
     */
    fun UpdateUserInfo(
        Mobile: String? = null,
        NickName: String? = null,
        RealName: String? = null,
        Email: String? = null,
        Password: String? = null,
        PhotoContent: String? = null
    ): Observable<BaseResult<DataInfo<User>>> {
        // Built from a single String pair, so the inferred type is MutableMap<String, String> and
        // every later put must be a String.
        val params = mutableMapOf(
            "type" to "UpdateUserInfo"
        )

        Mobile?.let { params.put("Mobile", it) }
        NickName?.let { params.put("NickName", it) }
        RealName?.let { params.put("RealName", it) }
        Email?.let { params.put("Email", it) }
        Password?.let { params.put("Password", it) }
        PhotoContent?.let { params.put("PhotoContent", it) }
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(User::class.java))
    }

    /**
     * Fixes adtype at 1 for the home screen ad list.
     */
    fun homeAd(): Observable<BaseResult<DataInfo<AdInfo>>> {
        return GetAd(1)
    }

    /**
     * Private, so the only ad type reachable from outside is the one homeAd passes.
     */
    private fun GetAd(adtype: Int): Observable<BaseResult<DataInfo<AdInfo>>> {
        val params = mapOf(
            "type" to "GetAd",
            "adtype" to adtype.toString()
        )
        // Generic arguments are erased at runtime, so Gson's TypeToken.getParameterized builds the
        // DataInfo<AdInfo> type explicitly for the Type-based DecryptResultFunction constructor.
        val type = TypeToken.getParameterized(DataInfo::class.java, AdInfo::class.java).type
        return AppApiManager.rxGet.invoke(params).map(DecryptResultFunction<DataInfo<AdInfo>>(type))
    }

    /**
     * Sends no arguments beyond the action and builds DataInfo<QuestionGroup> with TypeToken, like
     * GetAd, rather than through simpleDataInfo.
     */
    fun GetFishQuestion(): Observable<BaseResult<DataInfo<QuestionGroup>>> {
        val params = mapOf(
            "type" to "GetFishQuestion"
        )
        val type = TypeToken.getParameterized(DataInfo::class.java, QuestionGroup::class.java).type

        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<DataInfo<QuestionGroup>>(type))
    }

    /**
     * The keyword is sent as is, so an empty keyword goes out as an empty value.
     */
    fun GetFishQuestionByCondition(keyword: String): Observable<BaseResult<DataInfo<QuestionItem>>> {
        val params = mapOf(
            "type" to "GetFishQuestionByCondition",
            "keyword" to keyword
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(QuestionItem::class.java))
    }

    /**
     * The request key is spelled "questiontid", the same key that GetCommentList uses.
     */
    fun GetFishQuestionInfo(questiontid: String): Observable<BaseResult<DataInfo<QuestionDetail>>> {
        val params = mapOf(
            "type" to "GetFishQuestionInfo",
            "questiontid" to questiontid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(QuestionDetail::class.java))
    }

    /**
     * isSyncPublish is encoded as "1" or "0", so the default false sends "0".
     */
    fun AddComment(questionid: String,
                   content: String,
                   ParentID: String? = null,
                   isSyncPublish: Boolean = false
    ): Observable<BaseResult<Any>> {
        val params = mutableMapOf(
            "type" to "AddComment",
            "questionid" to questionid,
            "content" to content,
            "isSyncPublish" to if (isSyncPublish) "1" else "0"
        )
        // ParentID is sent only when it is non-null and non-empty, so "" produces the same
        // top-level comment as null; the isNullOrEmpty contract smart-casts ParentID to String
        // inside the branch.
        if (!ParentID.isNullOrEmpty()) {
            params.put("ParentID", ParentID)
        }
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * The page number goes out under "PageIndex". Other paged calls use "pageIndex", and
     * getLampViewTemplate uses "pageindex", so each key must keep its casing as written.
     */
    fun GetCommentList(questiontid: String, page: Int): Observable<BaseResult<DataInfo<Comment>>> {
        val params = mapOf(
            "type" to "GetCommentList",
            "PageIndex" to page.toString(),
            "questiontid" to questiontid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Comment::class.java))
    }

    /**
     * Sends only the comment id under "commentID".
     */
    fun AddCommentLike(commentID: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddCommentLike",
            "commentID" to commentID
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * The Kotlin parameter is questionid, but the request key is "QuestionID".
     */
    fun AddFavorite(questionid: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddFavorite",
            "QuestionID" to questionid
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Takes no arguments; the list is decoded as DataInfo<QuestionItem>, the same shape as the
     * keyword search.
     */
    fun GetFavorite(): Observable<BaseResult<DataInfo<QuestionItem>>> {
        val params = mapOf(
            "type" to "GetFavorite"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(QuestionItem::class.java))
    }

    /**
     * Location is read at call time from App.locationManager and sent under lowercase "longitude"
     * and "latitude", unlike login's capitalized keys.
     */
    fun GetNearByUser(): Observable<BaseResult<DataInfo<OtherePool>>> {
        val params = mapOf(
            "type" to "GetNearByUser",
            "longitude" to App.locationManager.longitude.toString(),
            "latitude" to App.locationManager.latitude.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(OtherePool::class.java))
    }

    fun GetMyFish(): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "GetMyFish"
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * photocontent is sent as a single string value under the lowercase key "photocontent",
     * whatever the caller encoded into it.
     */
    fun AddMyFish(
        photocontent: String
    ): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddMyFish",
            "photocontent" to photocontent
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * pageIndex goes out as text, e.g. 2 becomes "2", and the records decode as
     * DataInfo<HeiBaiResult>.
     */
    fun getCalculateRecord(pageIndex: Int): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val params = mapOf(
            "type" to "GetCalculateRecord",
            "pageIndex" to pageIndex.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    /**
     * Fetches one record by recordID, but decodes into the same DataInfo<HeiBaiResult> wrapper as
     * the paged lists.
     */
    fun GetCalculateRecordInfo(recordID: String): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val params = mapOf(
            "type" to "GetCalculateRecordInfo",
            "recordID" to recordID
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(HeiBaiResult::class.java))
    }

    /**
     * The photo string is sent under "photoContent", with a capital C, unlike the "photocontent"
     * key in AddMyFish.
     */
    fun calBlackWhite(photoContent: String): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val params = mapOf(
            "type" to "CalBlackWhite",
            "photoContent" to photoContent
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(HeiBaiResult::class.java))
    }

    /**
     * Paged like getCalculateRecord, with the same key and decoding, but it requests the
     * GetCalculateRecordRank action.
     */
    fun getCalculateRecordRank(pageIndex: Int): Observable<BaseResult<DataInfo<HeiBaiResult>>> {
        val params = mapOf<String, String>(
            "type" to "GetCalculateRecordRank",
            "pageIndex" to pageIndex.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo<HeiBaiResult>(HeiBaiResult::class.java))
    }

    fun AddCalculateRecord(recordid: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddCalculateRecord",
            "recordid" to recordid
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * The ids are joined with commas into a single "recordID" value. For example, listOf("7", "9")
     * becomes "7,9", and an empty list sends "".
     */
    fun DelCalculateRecord(idList: List<String>): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "DelCalculateRecord",
            "recordID" to idList.joinToString(",")
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    fun GetEquipment(): Observable<BaseResult<DataInfo<DeviceGroup>>> {
        val params = mapOf(
            "type" to "GetEquipment"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceGroup::class.java))
    }

    /**
     * All three values are required and are sent as given.
     */
    fun addUserEquipment(equipmentid: String, mac: String, wifi: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "AddUserEquipment",
            "equipmentid" to equipmentid,
            "mac" to mac,
            "wifi" to wifi
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Sends only the id under "userEquipmentID".
     */
    fun DelUserEquipment(userEquipmentID: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "DelUserEquipment",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * Takes no arguments; the result decodes as DataInfo<DeviceInfo>, the same shape as the group
     * listing calls below.
     */
    fun GetUserEquipment(): Observable<BaseResult<DataInfo<DeviceInfo>>> {
        val params = mapOf(
            "type" to "GetUserEquipment"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceInfo::class.java))
    }

    /**
     * The id goes out under "userEquipmentID", and the response decodes as DataInfo<DeviceConfig>.
     */
    fun getUserEquipmentConfig(userEquipmentID: String): Observable<BaseResult<DataInfo<DeviceConfig>>> {
        val params = mapOf(
            "type" to "GetUserEquipmentConfig",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceConfig::class.java))
    }

    /**
     * userEquipmentID is always sent. The other fields are sent only when they are non-null and
     * non-empty, so this call cannot set a field to an empty string. Omitted fields are simply
     * absent from the map.
     */
    fun updateUserEquipment(userEquipmentID: String,
                            equipmentName: String? = null,
                            wifi: String? = null,
                            mac: String? = null
    ): Observable<BaseResult<Any>> {
        val params = mutableMapOf(
            "type" to "UpdateUserEquipment",
            "userEquipmentID" to userEquipmentID
        )

        if (!equipmentName.isNullOrEmpty()) {
            params.put("equipmentName", equipmentName)
        }
        if (!wifi.isNullOrEmpty()) {
            params.put("wifi", wifi)
        }
        if (!mac.isNullOrEmpty()) {
            params.put("mac", mac)
        }
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * The request key is spelled "userEquipmentid", with a lowercase trailing id, matching the
     * Kotlin parameter name.
     */
    fun getUserEquipmentInfo(userEquipmentid: String): Observable<BaseResult<DataInfo<DeviceDetail>>> {
        val params = mapOf(
            "type" to "GetUserEquipmentInfo",
            "userEquipmentid" to userEquipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceDetail::class.java))
    }

    /**
     * Required fields are always sent. userequipmentconfigid is added whenever it is non-null,
     * even when empty, but tempnum only when it is non-empty. Each of r, g, b and w is left out at
     * -1, so 0 is still sent as "0". For example, r = 255 with the other colours left at default
     * adds only "r" = "255".
     */
    fun addEquipmentTimeConfig(
        userEquipmentID: String,
        startTime: String,
        endTime: String,
        tempnum: String? = null,
        configName: String,
        userequipmentconfigid: String? = null,
        r: Int = -1,
        g: Int = -1,
        b: Int = -1,
        w: Int = -1
    ): Observable<BaseResult<Any>> {

        val params = mutableMapOf(
            "type" to "AddEquipmentTimeConfig",
            "userEquipmentID" to userEquipmentID,
            "startTime" to startTime,
            "endTime" to endTime,
            "configName" to configName
        )
        userequipmentconfigid?.let { params.put("userequipmentconfigid", it) }
        if (!tempnum.isNullOrEmpty()) {
            params.put("tempnum", tempnum)
        }
        if (r != -1) {
            params.put("r", r.toString())
        }
        if (g != -1) {
            params.put("g", g.toString())
        }
        if (b != -1) {
            params.put("b", b.toString())
        }
        if (w != -1) {
            params.put("w", w.toString())
        }
        // Logs only whether tokenID is empty, never its value.
        LogUtil.d(javaClass.simpleName, "tokenID ${if (tokenID.isEmpty()) "empty" else "set"}")
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction<Any>())
    }

    /**
     * Sends only the config id under "configID".
     */
    fun delEquipmentTimeConfig(configID: String): Observable<BaseResult<Any>> {
        val params = mapOf(
            "type" to "DelEquipmentTimeConfig",
            "configID" to configID
        )
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * userEquipmentID and equitpmenttypeid are always sent. The string options are dropped when
     * null or empty, and each Int option, from tempset through config_type, is dropped at -1. For
     * example, passing only tempset = 25 sends "type", "userEquipmentID", "equitpmenttypeid" and
     * "tempset" = "25".
     */
    fun updateEquipmentConfig(
        userEquipmentID: String,
        isOpenWarm: String? = null,
        isOpenTimeSet: String? = null,
        outputPower: String? = null,
        feedIntervalTime: String? = null,
        outputMinTemp: String? = null,
        outputMaxTemp: String? = null,
        tempset: Int = -1,
        equitpmenttypeid: Int,
        r: Int = -1,
        g: Int = -1,
        b: Int = -1,
        w: Int = -1,
        isdefault: Int = -1,
        config_type: Int = -1
    ): Observable<BaseResult<Any>> {
        val params = mutableMapOf(
            "type" to "UpdateEquipmentConfig",
            "userEquipmentID" to userEquipmentID,
            "equitpmenttypeid" to equitpmenttypeid.toString()
        )

        if (!isOpenWarm.isNullOrEmpty()) {
            params.put("isOpenWarm", isOpenWarm)
        }
        if (!isOpenTimeSet.isNullOrEmpty()) {
            params.put("isOpenTimeSet", isOpenTimeSet)
        }
        if (!outputPower.isNullOrEmpty()) {
            params.put("outputPower", outputPower)
        }
        if (!feedIntervalTime.isNullOrEmpty()) {
            params.put("feedIntervalTime", feedIntervalTime)
        }
        if (!outputMinTemp.isNullOrEmpty()) {
            params.put("outputMinTemp", outputMinTemp)
        }
        if (!outputMaxTemp.isNullOrEmpty()) {
            params.put("outputMaxTemp", outputMaxTemp)
        }
        if (tempset != -1) {
            params.put("tempset", tempset.toString())
        }
        if (r != -1) {
            params.put("r", r.toString())
        }
        if (g != -1) {
            params.put("g", g.toString())
        }
        if (b != -1) {
            params.put("b", b.toString())
        }
        if (w != -1) {
            params.put("w", w.toString())
        }
        if (isdefault != -1) {
            params.put("isdefault", isdefault.toString())
        }
        if (config_type != -1) {
            params.put("config_type", config_type.toString())
        }
        return AppApiManager.rxPostWithToken.invoke(params).map(DecryptResultFunction<Any>())
    }

    /**
     * msgType is always sent, even at its default, where it goes out as "-1"; it is not treated as
     * an omit sentinel here. sourceID is added only when it is non-empty.
     */
    fun GetMessage(pageIndex: Int,
                   msgType: Int = -1,
                   sourceID: String? = null)
            : Observable<BaseResult<DataInfo<Message>>> {
        val params = mutableMapOf<String, String>(
            "type" to "GetMessage",
            "pageIndex" to pageIndex.toString(),
            "msgType" to msgType.toString()
        )
        if (!sourceID.isNullOrEmpty()) {
            params.put("sourceID", sourceID)
        }
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo<Message>(Message::class.java))
    }

    /**
     * Takes no arguments; the entries decode as DataInfo<HelpListItem>.
     */
    fun GetHelpQuestion(): Observable<BaseResult<DataInfo<HelpListItem>>> {
        val params = mapOf<String, String>(
            "type" to "GetHelpQuestion"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo<HelpListItem>(HelpListItem::class.java))
    }

    /**
     * The Int parameter named type is sent under "configType", while "type" still carries the
     * action name. The result decodes into raw Map entries, so callers must cast the values
     * themselves.
     */
    fun getConfigInfo(type: Int): Observable<BaseResult<DataInfo<Map<*, *>>>> {
        val params = mapOf<String, String>(
            "type" to "GetConfigInfo",
            "configType" to type.toString()
        )
        // Goes through rxGet, like the login and registration calls.
        return AppApiManager.rxGet.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * The id is sent under "userEquipmentID", and the time slots decode as
     * DataInfo<TimeSetConfig>.
     */
    fun getUserEquipmentTimeConfig(userEquipmentID: String):Observable<BaseResult<DataInfo<TimeSetConfig>>> {
        val params = mapOf<String, String>(
            "type" to "GetUserEquipmentTimeConfig",
            "userEquipmentID" to userEquipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(TimeSetConfig::class.java))
    }

    /**
     * Sends only the action name, and the response decodes as DataInfo<UpdateInfo>.
     */
    fun appAutoUpdate():Observable<BaseResult<DataInfo<UpdateInfo>>> {
        val params = mapOf<String, String>(
            "type" to "AppAutoUpdate"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(UpdateInfo::class.java))
    }

    /**
     * Sends only the action name; the templates decode as DataInfo<LampTemplateData>.
     */
    fun getTimeConfigModel():Observable<BaseResult<DataInfo<LampTemplateData>>> {
        val params = mapOf<String, String>(
            "type" to "GetTimeConfigModel"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(LampTemplateData::class.java))
    }

    /**
     * Applies a template by modelID to a device; the reply decodes as raw Map entries.
     */
    fun addTimeConfigModel(userequipmentid: String, modelID:String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "AddTimeConfigModel",
            "modelID" to modelID,
            "userequipmentid" to userequipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * The id goes out under "equipmentID", and the reply is untyped Map data.
     */
    fun getEquipmentInfo(equipmentID: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "GetEquipmentInfo",
            "equipmentID" to equipmentID
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * The group calls use the lowercase keys "groupname" and "groupid", and each decodes its reply
     * as raw Map entries.
     */
    fun addEquipmentGroup(groupName: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "AddEquipmentGroup",
            "groupname" to groupName
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * Sends only "groupid"; the reply is decoded as a Map, like the other group edits.
     */
    fun delEquipmentGroup(groupId: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "DelEquipmentGroup",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * Sends the UpdateEquipmentGroup action under this modify name, with the new name under
     * "groupname".
     */
    fun modifyEquipmentGroup(groupId: String, newName: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "UpdateEquipmentGroup",
            "groupid" to groupId,
            "groupname" to newName
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * Both ids are required; the device id goes out under lowercase "equipmentid".
     */
    fun AddEquipmentToGroup(groupId: String, equipmentid: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "AddEquipmentToGroup",
            "groupid" to groupId,
            "equipmentid" to equipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * Takes the same two keys as AddEquipmentToGroup and differs only in the action name.
     */
    fun RemoveEquipmentFromGroup(groupId: String, equipmentid: String):Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "RemoveEquipmentFromGroup",
            "groupid" to groupId,
            "equipmentid" to equipmentid
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }

    /**
     * The action sent is "GetGroupEquipmentList", and the members decode as DataInfo<DeviceInfo>.
     */
    fun getGroupEquipment(groupId: String):Observable<BaseResult<DataInfo<DeviceInfo>>> {
        val params = mapOf<String, String>(
            "type" to "GetGroupEquipmentList",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceInfo::class.java))
    }

    /**
     * The action sent is "GetPreAddEquipmentToGroup"; its result uses the same DeviceInfo shape as
     * the group member list.
     */
    fun PreAddEquipmentToGroup(groupId: String):Observable<BaseResult<DataInfo<DeviceInfo>>> {
        val params = mapOf<String, String>(
            "type" to "GetPreAddEquipmentToGroup",
            "groupid" to groupId
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceInfo::class.java))
    }

    /**
     * Takes no arguments, and the groups decode into DeviceInfo entries.
     */
    fun GetEquimentGroupList():Observable<BaseResult<DataInfo<DeviceInfo>>> {
        val params = mapOf<String, String>(
            "type" to "GetEquimentGroupList"
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(DeviceInfo::class.java))
    }

    /**
     * The action sent is "GetLightViewSetting", and the page is sent under lowercase "pageindex".
     */
    fun getLampViewTemplate(pageIndex: Int):Observable<BaseResult<DataInfo<LampViewTemplate>>> {
        val params = mapOf<String, String>(
            "type" to "GetLightViewSetting",
            "pageindex" to pageIndex.toString()
        )
        return AppApiManager.rxPostWithToken.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(LampViewTemplate::class.java))
    }

    /**
     * Uses rxPost, not rxPostWithToken, and decodes the reply as raw Map entries.
     */
    fun AppStart():Observable<BaseResult<DataInfo<Map<*,*>>>> {
        val params = mapOf<String, String>(
            "type" to "AppStart"
        )
        return AppApiManager.rxPost.invoke(params)
            .map(DecryptResultFunction.simpleDataInfo(Map::class.java))
    }
}
