/*
 * Retrofit description of the server calls: every one is a POST carrying the Authorization header,
 * with its data sent either as a Gson JSON body or as query parameters on the URL. The first four
 * return a Retrofit Call, which sends nothing until it is executed or enqueued; the rest return an
 * RxJava Single, which the view models subscribe to on the io scheduler. Each method's path is
 * relative to ApiUtils.baseUrl.
 */
package com.talnenia.connect.retrofit

import com.talnenia.connect.admin.model.batch.ReqChangeStudentPassword
import com.talnenia.connect.admin.model.batch.ReqNotifyStudent
import com.talnenia.connect.admin.model.batch.ReqRestoreBatch
import com.talnenia.connect.admin.model.batch.ReqSendMessage
import com.talnenia.connect.admin.model.batch.ReqStudentsInBatch
import com.talnenia.connect.admin.model.batch.ReqUpdateProfile
import com.talnenia.connect.admin.model.batch.ReqUserDelete
import com.talnenia.connect.admin.model.batch.ReqUserProfileDetail
import com.talnenia.connect.admin.model.batch.RespBatchesInOrganisation
import com.talnenia.connect.admin.model.batch.RespMessage
import com.talnenia.connect.admin.model.batch.RespStudentsInBatch
import com.talnenia.connect.admin.model.batch.RespUpdateProfile
import com.talnenia.connect.admin.model.batch.RespUserProfileDetail
import com.talnenia.connect.admin.model.enquiry.ReqFetchOrgCourses
import com.talnenia.connect.admin.model.enquiry.RespFetchOrgCourses
import com.talnenia.connect.devicelock.model.RespDeviceDetails
import com.talnenia.connect.model.dashboard.RespResendEmailOtp
import com.talnenia.connect.model.follow.ReqAccept
import com.talnenia.connect.model.follow.ReqPending
import com.talnenia.connect.model.follow.RespAccept
import com.talnenia.connect.model.follow.RespPending
import com.talnenia.connect.model.practice.ReqStorePractice
import com.talnenia.connect.model.practice.StorePracticeResponse
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {
    /**
     * Declared nullable, so Kotlin callers must handle a null body.
     */
    @POST("practice/store")
    fun storePracticeResponse(@Header("Authorization") token: String, @Body body: ReqStorePractice): Call<StorePracticeResponse?>

    @POST("follow/pending")
    fun getPendingUser(@Header("Authorization") token: String, @Body body: ReqPending): Call<RespPending>

    @POST("follow/accept")
    fun acceptUser(@Header("Authorization") token: String, @Body body: ReqAccept): Call<RespAccept>

    /**
     * The user id travels in the query string as user_id; nothing is sent as a body.
     */
    @POST("user/resend-email-otp")
    fun resendEmailOtp(@Header("Authorization") token: String, @Query("user_id") userId: String): Call<RespResendEmailOtp>

    /**
     * Each Single emits once with the parsed answer, or fails on a network error or a non-2xx
     * status.
     */
    @POST("batch/students")
    fun getStudentsInBatch(@Header("Authorization") token: String, @Body body: ReqStudentsInBatch): Single<RespStudentsInBatch>

    @POST("organisation/courses")
    fun getOrgCourses(@Header("Authorization") token: String, @Body body: ReqFetchOrgCourses): Single<RespFetchOrgCourses>

    /**
     * org_id is sent in the query string, URL-encoded by Retrofit.
     */
    @POST("organisation/batches")
    fun getBatchesInOrganisation(@Header("Authorization") token: String, @Query("org_id") orgId: String): Single<RespBatchesInOrganisation>

    @POST("batch/restore")
    fun restoreBatch(@Header("Authorization") token: String, @Body body: ReqRestoreBatch): Single<RespMessage>

    /**
     * The batch id goes in the query, and the answer carries only a message.
     */
    @POST("batch/delete")
    fun deleteBatch(@Header("Authorization") token: String, @Query("batch_id") batchId: String): Single<RespMessage>

    /**
     * The new name travels in the query string, URL-encoded, and the answer is the saved batch.
     */
    @POST("batch/edit")
    fun editBatch(@Header("Authorization") token: String, @Query("batch_id") batchId: String, @Query("name") name: String): Single<RespBatchesInOrganisation.Batche>

    /**
     * Both ids are query parameters; the answer is a message.
     */
    @POST("batch/change-student")
    fun changeBatch(@Header("Authorization") token: String, @Query("student_id") studentId: String, @Query("batch_id") batchId: String): Single<RespMessage>

    @POST("user/profile")
    fun getUserProfileDetail(@Header("Authorization") token: String, @Body body: ReqUserProfileDetail): Single<RespUserProfileDetail>

    /**
     * One SMS text goes to every number in mobile_no.
     */
    @POST("user/send-message")
    fun sendMessage(@Header("Authorization") token: String, @Body body: ReqSendMessage): Single<RespMessage>

    @POST("user/notify")
    fun notifyStudent(@Header("Authorization") token: String, @Body body: ReqNotifyStudent): Single<RespMessage>

    /**
     * One body changes the password of every listed student.
     */
    @POST("user/change-password")
    fun changeStudentPassword(@Header("Authorization") token: String, @Body body: ReqChangeStudentPassword): Single<RespMessage>

    @POST("user/delete")
    fun deleteUser(@Header("Authorization") token: String, @Body body: ReqUserDelete): Single<RespMessage>

    @POST("user/update-profile")
    fun updateProfile(@Header("Authorization") token: String, @Body body: ReqUpdateProfile): Single<RespUpdateProfile>

    /**
     * The device list in this answer is what DeviceViewModel posts.
     */
    @POST("device/list")
    fun getDeviceDetails(@Header("Authorization") token: String, @Query("user_id") userId: String): Single<RespDeviceDetails>

    /**
     * deviceId is nullable, and Retrofit drops a null query value, so device_id is then not sent
     * at all.
     */
    @POST("device/remove")
    fun removeDevice(@Header("Authorization") token: String, @Query("user_id") userId: String, @Query("device_id") deviceId: String?): Single<RespMessage>
}
