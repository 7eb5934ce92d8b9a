/*
 * A practice question, its solution and its options, each flagged correct or not; Serializable so
 * it can go in a Bundle.
 */
package com.talnenia.connect.data.model.quiz

import java.io.Serializable

data class QuestionPractice(val id: String, val body: String, val solution: String, val options: List<Option>) : Serializable {
    data class Option(val id: String, val value: String, val correct: Boolean) : Serializable
}
