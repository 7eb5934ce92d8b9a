/*
 * Reports whether text holds an HTML element.
 */
package com.talnenia.connect.utils

class DetectHtml {
    /**
     * The closing tag's name must equal the opening one, and a lone unclosed tag without a slash
     * never matches.
     */
    private val tag = Regex("<([a-zA-Z][a-zA-Z0-9]*)\\b[^>]*>.*</\\1\\s*>|<[a-zA-Z][a-zA-Z0-9]*\\b[^>]*/>", RegexOption.DOT_MATCHES_ALL)

    /** True when the text holds an element: a tag with its closing tag, or a self-closing one. */
    fun isHtml(text: String?): Boolean = text != null && tag.containsMatchIn(text)
}
