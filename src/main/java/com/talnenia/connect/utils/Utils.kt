/*
 * Shows toasts, snackbars and a one-button dialog, and starts activities, using the context passed
 * in. It also reads the practice attempt id from Prefs.
 */
package com.talnenia.connect.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import com.pixplicity.easyprefs.library.Prefs

class Utils(private val context: Context) {

    /**
     * Errors stay on screen longer than plain messages, which use the short duration.
     */
    fun showError(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showSnack(message: String, view: View) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * A system sans-serif face at normal weight, not a font bundled with the app.
     */
    fun getRegularFont(): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    /** Wraps plain text into a page for the MathView. */
    fun getHtmlString(text: String): String = "<html><body>$text</body></html>"

    /** The practice attempt that the answers of this session belong to. */
    fun getCurrentAttemptId(): String = Prefs.getString("practice_attempt_id", "")

    /**
     * Uses the context argument rather than the constructor's and does nothing when it is null; OK
     * only closes the dialog.
     */
    fun singleBtnDialog(title: String, context: Context?, message: String) {
        context?.let { AlertDialog.Builder(it).setTitle(title).setMessage(message).setPositiveButton("OK", null).show() }
    }

    fun startNewActivity(activity: Activity, bundle: Bundle?, target: Class<*>) {
        val intent = Intent(activity, target)
        // Extras are added only when a bundle is given.
        bundle?.let { intent.putExtras(it) }
        activity.startActivity(intent)
    }
}
