/*
 * Process-wide answer counters that start at zero and that any caller can change.
 */
package com.talnenia.connect.utils

object Constants {
    /** Practice answers of this run, counted by PracticeQuestionMCQFragment and shown by StatsFragment. */
    var RIGHT_COUNT = 0
    var INCORRECT_COUNT = 0
}
