/*
 * Stand-in for the EasyPrefs library (not served by Maven Central): its static getString over the
 * app's default SharedPreferences, readied once by the Application.
 */
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Prefs {
    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue
}
