/*
 * Declares the app's server API as a Retrofit interface, where each method maps to one relative
 * path resolved against the base URL of the Retrofit instance that implements it. Every call is a
 * POST whose single argument is sent as the request body. Every result is an RxJava Observable
 * wrapping BaseResponse, whose type parameter is the payload the caller reads. Observable return
 * types need an RxJava call adapter on that Retrofit instance; with it, the request is made when
 * the Observable is subscribed to, not when the method is called.
 */
package com.normerex.network

import com.alibaba.fastjson.JSONObject
import com.normerex.network.bean.ServiceSetting
import com.normerex.network.bean.User
import com.normerex.network.request.AddAccountRequest
import com.normerex.network.request.BaseRequest
import com.normerex.network.request.BillRequest
import com.normerex.network.request.CollectRemoveRequest
import com.normerex.network.request.CollectRequest
import com.normerex.network.request.ComplaintRequest
import com.normerex.network.request.DeleteAccountRequest
import com.normerex.network.request.GetAccountRequest
import com.normerex.network.request.PasswordRequest
import com.normerex.network.request.Problems
import com.normerex.network.request.QuestionRequest
import com.normerex.network.request.RechargeRequest
import com.normerex.network.request.ResetPasswordRequest
import com.normerex.network.request.SavePasswordRequest
import com.normerex.network.request.SavePayPasswordRequest
import com.normerex.network.request.SendSmsRequest
import com.normerex.network.request.TeamMangerRequest
import com.normerex.network.request.UserRequest
import com.normerex.network.request.WithdrawRequest
import com.normerex.network.response.BaseResponse
import com.normerex.network.response.BillResponse
import com.normerex.network.response.CollectResponse
import com.normerex.network.response.ExploreResponse
import com.normerex.network.response.GetAccountResponse
import com.normerex.network.response.GetPageListResponse
import com.normerex.network.response.QuestionListResponse
import com.normerex.network.response.ShieldResponse
import com.normerex.network.response.SignResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

interface HttpService {
    @POST("index/getUserInfo")
    fun getUserInfo(@Body request: BaseRequest): Observable<BaseResponse<User>>

    @POST("index/system_setting")
    fun systemSetting(@Body request: BaseRequest): Observable<BaseResponse<ServiceSetting>>

    /**
     * Shares the index/updatePassword path with passwordReset; the two differ only in the body
     * type they send.
     */
    @POST("index/updatePassword")
    fun saveUserPassword(@Body request: SavePasswordRequest): Observable<BaseResponse<Any>>

    @POST("user/getAmountLogList")
    fun getAmountLogList(@Body request: BillRequest): Observable<BaseResponse<BillResponse>>

    @POST("index/addDebug")
    fun report(@Body request: Problems): Observable<BaseResponse<Any>>

    @POST("signIn/getSignDetail")
    fun getSignDetail(@Body request: BaseRequest): Observable<BaseResponse<SignResponse>>

    @POST("signIn/sign")
    fun sign(@Body request: BaseRequest): Observable<BaseResponse<Any>>

    /**
     * This call feeds both the tab list and the WebView pages of ZoneFragment.
     */
    @POST("index/getpageList")
    fun getPageList(@Body request: BaseRequest): Observable<BaseResponse<GetPageListResponse>>

    @POST("service/collectByMember")
    fun collectByMember(@Body request: CollectRequest): Observable<BaseResponse<Any>>

    @POST("service/delMyCollect")
    fun delMyCollect(@Body request: CollectRemoveRequest): Observable<BaseResponse<Any>>

    @POST("service/getMyCollect")
    fun getMyCollect(@Body request: UserRequest): Observable<BaseResponse<CollectResponse>>

    @POST("pages/getExploreList")
    fun getExploreList(@Body request: BaseRequest): Observable<BaseResponse<ExploreResponse>>

    /**
     * addAccount and addAliPay send the same AddAccountRequest body to different paths, just as
     * delBankAccount and delAliPay do with DeleteAccountRequest.
     */
    @POST("index/addBankAccount")
    fun addAccount(@Body request: AddAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/getAccount")
    fun getAccount(@Body request: GetAccountRequest): Observable<BaseResponse<GetAccountResponse>>

    @POST("index/addAliPay")
    fun addAliPay(@Body request: AddAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/delBankAccount")
    fun delBankAccount(@Body request: DeleteAccountRequest): Observable<BaseResponse<Any>>

    @POST("index/delAliPay")
    fun delAliPay(@Body request: DeleteAccountRequest): Observable<BaseResponse<Any>>

    /**
     * Unlike getQuestionList, this call's payload is a single QuestionListResponseItem rather than
     * the list type.
     */
    @POST("question/getMyPro")
    fun getQuestion(@Body request: UserRequest): Observable<BaseResponse<QuestionListResponse.QuestionListResponseItem>>

    @POST("question/getQuestionList")
    fun getQuestionList(@Body request: BaseRequest): Observable<BaseResponse<QuestionListResponse>>

    @POST("question/setPro")
    fun setQuestion(@Body request: QuestionRequest): Observable<BaseResponse<Any>>

    @POST("question/checkPro")
    fun checkQuestion(@Body request: QuestionRequest): Observable<BaseResponse<Any>>

    @POST("sensitive/getSensitiveInfo")
    fun getShield(@Body request: BaseRequest): Observable<BaseResponse<ShieldResponse>>

    /**
     * Shares the user/setPayPwd path with setPayPassword; the server sees only the body, so the
     * two calls differ only in the fields of PasswordRequest versus SavePayPasswordRequest.
     */
    @POST("user/setPayPwd")
    fun verifyPayPassword(@Body request: PasswordRequest): Observable<BaseResponse<Any>>

    @POST("user/setPayPwd")
    fun setPayPassword(@Body request: SavePayPasswordRequest): Observable<BaseResponse<Any>>

    /**
     * All four group calls take the same TeamMangerRequest body; each set and del pair differs
     * only by path.
     */
    @POST("group/setAdministrator")
    fun setAdministrator(@Body request: TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/delAdministrator")
    fun delAdministrator(@Body request: TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/setEstoppel")
    fun setEstoppel(@Body request: TeamMangerRequest): Observable<BaseResponse<Any>>

    @POST("group/delEstoppel")
    fun delEstoppel(@Body request: TeamMangerRequest): Observable<BaseResponse<Any>>

    /**
     * Takes a fastjson JSONObject, so the caller chooses the body's fields at run time instead of
     * a request class fixing them.
     */
    @POST("group/setGroupSetting")
    fun setGroupSetting(@Body request: JSONObject): Observable<BaseResponse<Any>>

    @POST("sms/sendSmsMsg")
    fun sendSmsMsg(@Body request: SendSmsRequest): Observable<BaseResponse<Any>>

    /**
     * The payload here is a String, unlike the untyped Any payload that most calls in this
     * interface declare.
     */
    @POST("index/rechargeSubmitByApp")
    fun addRechargeByApp(@Body request: RechargeRequest): Observable<BaseResponse<String>>

    /**
     * Like addRechargeByApp, this call returns a String payload instead of Any.
     */
    @POST("index/withdrawalSubmitByApp")
    fun withdrawalSubmitByApp(@Body request: WithdrawRequest): Observable<BaseResponse<String>>

    @POST("index/updatePassword")
    fun passwordReset(@Body request: ResetPasswordRequest): Observable<BaseResponse<Any>>

    /**
     * Sends a ComplaintRequest and, like most calls here, declares an untyped Any payload.
     */
    @POST("question/complaint")
    fun complaint(@Body request: ComplaintRequest): Observable<BaseResponse<Any>>
}
