package com.talnenia.connect.utils

/** The helper for screens that draw their own toolbar; MyPendingRequestActivity injects it and calls no member of it. */
class ToolbarHelper
