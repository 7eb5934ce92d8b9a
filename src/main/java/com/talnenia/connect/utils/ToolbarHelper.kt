package com.talnenia.connect.utils

/** Injected by the screens that draw their own toolbar; none of the screens here calls it yet. */
class ToolbarHelper
