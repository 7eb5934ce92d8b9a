/*
 * Closes the activity it was built with when told, whatever position it gets.
 */
package com.talnenia.connect.admin.views.batch.activity

import android.app.Activity
import com.talnenia.connect.admin.utility.EventListeners

/** Told once the batch is deleted: the batch screen closes. */
class DeleteBatchEventListener(private val activity: Activity) : EventListeners {
    override fun onClick(position: Int) {
        activity.finish()
    }
}
