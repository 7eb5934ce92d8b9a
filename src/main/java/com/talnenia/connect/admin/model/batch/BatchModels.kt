/*
 * Gson request and answer shapes for the admin batch and student calls in UserService; property
 * names are the JSON keys, which is why some are snake_case. Answer fields are nullable because
 * the server may leave them out, and the Parcelable types can travel in an Intent or Bundle, as
 * the edited batch does between BatchCreateActivity and its caller.
 */
package com.talnenia.connect.admin.model.batch

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

data class ReqRestoreBatch(val ids: List<String>)

data class ReqStudentsInBatch(val batchId: String)

/**
 * batches may itself be null and may hold null entries; ChangeBatchFragment drops the nulls before
 * listing.
 */
data class RespBatchesInOrganisation(val batches: List<Batche?>?) {
    @Parcelize
    data class Batche(val _id: String?, val name: String?, val courseOffered: List<String>?) : Parcelable
}

/**
 * Each entry wraps the student in a further users object, so entry i's name is
 * users?.get(i)?.users?.name.
 */
data class RespStudentsInBatch(val users: List<User?>?) {
    @Parcelize
    data class User(val users: Users?) : Parcelable

    @Parcelize
    data class Users(val _id: String?, val name: String?, val phone: String?, val organisations: List<Organisation?>?) : Parcelable

    @Parcelize
    data class Organisation(val orgId: String?, val active: Boolean?, val isSelfRegistered: Boolean?) : Parcelable
}

/**
 * Sent to user/change-password; one new_password applies to every id in student_ids.
 */
data class ReqChangeStudentPassword(val is_notification: Boolean, val organization: String, val new_password: String, val student_ids: List<String>)

data class ReqNotifyStudent(val message: String, val organization: String, val user_id: String)

data class ReqSendMessage(val sms_message: String, val mobile_no: List<String>, val organization: String)

data class ReqUserDelete(val user_ids: List<String>, val organization: String)

data class ReqUserProfileDetail(val student_id: String)

@Parcelize
data class RespUserProfileDetail(val id: String?, val name: String?, val phone: String?, val extras: Extras?) : Parcelable

@Parcelize
data class Extras(
    val address: String?, val fathersName: String?, val city: String?, val school: String?, val preparingFor: String?,
    val state: String?, val avatar: String?, val email: String?, val parentPhone: String?, val instituteName: String?
) : Parcelable

data class ReqUpdateProfile(val phone: String, val name: String, val roll_no: String, val extras: Extras, val user_id: String?, val organization: String)

data class RespUpdateProfile(val message: String?)

/** The answer of the admin requests that only report how they went. */
data class RespMessage(val message: String?)
