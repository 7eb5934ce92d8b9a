/*
 * Builds up to two upper-case initials from a name; a blank name gives an empty string.
 */
package com.talnenia.connect.utils

object TextUtils {
    /** The first letters of the first two words of a name, upper case: "ravi kumar sharma" gives "RK". */
    fun getInitials(name: String): String =
        name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercase() }
}
