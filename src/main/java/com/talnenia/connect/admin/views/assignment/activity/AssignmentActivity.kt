package com.talnenia.connect.admin.views.assignment.activity

import androidx.appcompat.app.AppCompatActivity

/** The homework screen, opened with "batchID" and "batch_flag"; its content is not part of this app's sources. */
class AssignmentActivity : AppCompatActivity()
