package com.talnenia.connect.views.follow

import androidx.appcompat.app.AppCompatActivity

/** The screen to find organisations to follow; its content is not part of this app's sources. */
class FindFollowers : AppCompatActivity()
