/*
 * Room database with one table, question_status, keyed by question id; Koin builds a single
 * instance named connect.db.
 */
package com.talnenia.connect.persistance

import androidx.room.Database
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.RoomDatabase
import com.talnenia.connect.persistance.dao.ApplicationDao

/** A practice question's stored state: ques_status 1 means optionId was chosen. */
@Entity(tableName = "question_status")
data class QuestionStatus(@PrimaryKey val id: String, val ques_status: Int, val optionId: String?)

/**
 * Changing QuestionStatus requires a higher version and a migration, or Room fails when opening
 * the database.
 */
@Database(entities = [QuestionStatus::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun applicationDao(): ApplicationDao
}
