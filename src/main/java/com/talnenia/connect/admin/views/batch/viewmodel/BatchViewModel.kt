/*
 * Runs the admin batch and student calls against UserService, each as an RxJava Single on the io
 * scheduler, with its answer delivered on the main thread into its own LiveData. All failures,
 * whatever the call, go into one shared batchError, and every subscription is kept in one
 * CompositeDisposable that disposeElements clears. Screens call a fetch or action method and
 * observe the matching getter; since Koin builds a new instance per injection, each screen sees
 * only its own requests.
 */
package com.talnenia.connect.admin.views.batch.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pixplicity.easyprefs.library.Prefs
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
import com.talnenia.connect.retrofit.ApiUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The admin batch and student requests; each posts its answer, or its failure to batchError. */
class BatchViewModel : ViewModel() {
    /**
     * One service is built when the view model is created, so it uses ApiUtils.baseUrl as it stood
     * then.
     */
    private val userService = ApiUtils.getUserService()
    /**
     * Every request's subscription is added here, so clearing it stops all of them at once.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * True while fetchStudentsInBatch runs; no other request touches it.
     */
    private val batchLoader = MutableLiveData<Boolean>()
    /**
     * Shared by every request, so a screen observing it sees the failures of any call it made on
     * this instance.
     */
    private val batchError = MutableLiveData<String>()
    /**
     * LiveData keeps the latest answer, so an observer that starts later still receives the last
     * value at once.
     */
    private val studentsInBatch = MutableLiveData<RespStudentsInBatch>()
    private val linkedCourses = MutableLiveData<RespFetchOrgCourses>()
    private val batchesInOrganisation = MutableLiveData<RespBatchesInOrganisation>()
    private val restoreBatchResponse = MutableLiveData<RespMessage>()
    private val deleteBatchResponse = MutableLiveData<RespMessage>()
    private val editBatchResponse = MutableLiveData<RespBatchesInOrganisation.Batche>()
    private val changeBatchResponse = MutableLiveData<RespMessage>()
    private val userProfileDetailResponse = MutableLiveData<RespUserProfileDetail>()
    private val sendMessageResponse = MutableLiveData<RespMessage>()
    private val notifyStudentResponse = MutableLiveData<RespMessage>()
    private val changeStudentPasswordResponse = MutableLiveData<RespMessage>()
    private val userDeleteResponse = MutableLiveData<RespMessage>()
    private val updateStudentProfileSuccess = MutableLiveData<RespUpdateProfile>()

    /**
     * Read-only views of the fields above; only this class posts to them.
     */
    fun batchLoader(): LiveData<Boolean> = batchLoader
    fun batchError(): LiveData<String> = batchError
    fun getStudentsInBatch(): LiveData<RespStudentsInBatch> = studentsInBatch
    fun getLinkedCoursesInOrganisation(): LiveData<RespFetchOrgCourses> = linkedCourses
    fun getBatchesInOrganisation(): LiveData<RespBatchesInOrganisation> = batchesInOrganisation
    fun restoreBatchResponse(): LiveData<RespMessage> = restoreBatchResponse
    fun deleteBatchResponse(): LiveData<RespMessage> = deleteBatchResponse
    fun editBatchResponse(): LiveData<RespBatchesInOrganisation.Batche> = editBatchResponse
    fun changeBatchResponse(): LiveData<RespMessage> = changeBatchResponse
    fun userProfileDetailResponse(): LiveData<RespUserProfileDetail> = userProfileDetailResponse
    fun sendMessageResponse(): LiveData<RespMessage> = sendMessageResponse
    fun notifyStudentResponse(): LiveData<RespMessage> = notifyStudentResponse
    fun changeStudentPasswordResponse(): LiveData<RespMessage> = changeStudentPasswordResponse
    fun userDeleteResponse(): LiveData<RespMessage> = userDeleteResponse
    fun updateStudentProfileSuccess(): LiveData<RespUpdateProfile> = updateStudentProfileSuccess

    /**
     * The stored token prefixed for the Authorization header: a token abc gives Bearer abc.
     */
    private fun token() = "Bearer " + Prefs.getString("token", " ")

    /**
     * Subscribes on io and observes on the main thread, which setting value needs. doOnEvent sits
     * before subscribe, so onEnd runs on success or failure before the answer or error is posted.
     * A failure without a message posts Some error occurred.
     */
    private fun <T> request(single: Single<T>, answer: MutableLiveData<T>, onEnd: () -> Unit = {}) {
        compositeDisposable.add(
            single.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { _, _ -> onEnd() }
                .subscribe({ answer.value = it }, { batchError.value = it.message ?: "Some error occurred" })
        )
    }

    /**
     * The loader goes true before the call and back to false through onEnd, whichever way the call
     * ends.
     */
    fun fetchStudentsInBatch(req: ReqStudentsInBatch) {
        batchLoader.value = true
        request(userService.getStudentsInBatch(token(), req), studentsInBatch) { batchLoader.value = false }
    }

    /**
     * These calls leave the loader alone; their observers get only the answer or batchError.
     */
    fun fetchLinkedCoursesInOrg(req: ReqFetchOrgCourses) = request(userService.getOrgCourses(token(), req), linkedCourses)

    /**
     * The organisation id goes in the query as org_id, not in a body.
     */
    fun fetchBatchesInOrganisation(orgId: String) =
        request(userService.getBatchesInOrganisation(token(), orgId), batchesInOrganisation)

    fun restoreBatch(req: ReqRestoreBatch) = request(userService.restoreBatch(token(), req), restoreBatchResponse)

    fun deleteBatch(batchId: String) = request(userService.deleteBatch(token(), batchId), deleteBatchResponse)

    /**
     * The answer is the saved batch itself, which BatchCreateActivity returns to its caller.
     */
    fun editBatch(batchId: String, name: String) = request(userService.editBatch(token(), batchId, name), editBatchResponse)

    fun changeBatch(studentId: String, batchId: String) =
        request(userService.changeBatch(token(), studentId, batchId), changeBatchResponse)

    fun fetchUserProfileDetail(req: ReqUserProfileDetail) =
        request(userService.getUserProfileDetail(token(), req), userProfileDetailResponse)

    fun sendMessage(req: ReqSendMessage) = request(userService.sendMessage(token(), req), sendMessageResponse)

    fun sendIndividualNotification(req: ReqNotifyStudent) = request(userService.notifyStudent(token(), req), notifyStudentResponse)

    fun changePassword(req: ReqChangeStudentPassword) =
        request(userService.changeStudentPassword(token(), req), changeStudentPasswordResponse)

    fun deleteUser(req: ReqUserDelete) = request(userService.deleteUser(token(), req), userDeleteResponse)

    fun updateStudentProfile(req: ReqUpdateProfile) = request(userService.updateProfile(token(), req), updateStudentProfileSuccess)

    /** Ends the requests still running, so no answer reaches a screen that is gone. */
    fun disposeElements() = compositeDisposable.clear()
}
