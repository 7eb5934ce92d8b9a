/*
 * AppCompatTextView whose typeface is set once, at construction, from Utils.getRegularFont.
 */
package com.talnenia.connect.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.talnenia.connect.utils.Utils

/** A TextView in the app's regular font. */
class RegularTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /**
     * Builds its own Utils from the view's context rather than using Koin.
     */
    init {
        typeface = Utils(context).getRegularFont()
    }
}
