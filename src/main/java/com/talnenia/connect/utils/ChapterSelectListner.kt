/*
 * Callback that receives the position of a chosen row, such as a pending request being accepted.
 */
package com.talnenia.connect.utils

interface ChapterSelectListner {
    fun onChapterSelect(position: Int)
}
