/*
 * Follow-request bodies and answers; Gson leaves request fields that are still null out of the
 * JSON.
 */
package com.talnenia.connect.model.follow

class ReqPending {
    var orgId: String? = null
}

data class RespPending(val following: List<Following>?) {
    data class Following(val id: String, val name: String?)
}

class ReqAccept {
    var followRequestId: String? = null
}

data class RespAccept(val message: String?)
