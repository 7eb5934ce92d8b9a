/*
 * Reads one question's stored state by id and returns null when no row has that id.
 */
package com.talnenia.connect.persistance.dao

import androidx.room.Dao
import androidx.room.Query
import com.talnenia.connect.persistance.QuestionStatus

@Dao
interface ApplicationDao {
    @Query("SELECT * FROM question_status WHERE id = :id")
    fun getQuestionStatusById(id: String): QuestionStatus?
}
