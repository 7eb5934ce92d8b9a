/*
 * Stand-in for the KaTeX MathView library (not served by Maven Central): a WebView that shows the
 * page given to setDisplayText. KaTeX's formula rendering is a renderer and is not rebuilt here.
 */
package katex.hourglass.`in`.mathlib

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class MathView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    fun setDisplayText(text: String) {
        loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
    }
}
