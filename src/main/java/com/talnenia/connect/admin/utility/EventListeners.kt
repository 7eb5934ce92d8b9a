/*
 * One callback with a position, shared by the device rows and batch deletion.
 */
package com.talnenia.connect.admin.utility

interface EventListeners {
    fun onClick(position: Int)
}
