/*
 * Body of practice/store, set property by property; Gson omits those left null.
 */
package com.talnenia.connect.model.practice

class ReqStorePractice {
    var options: List<String>? = null
    var practiceAttemptId: String? = null
    var questionId: String? = null
    var questionType: String? = null
    var responseTime: Int? = null
}

data class StorePracticeResponse(val message: String?)
