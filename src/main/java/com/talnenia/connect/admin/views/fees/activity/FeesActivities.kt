/*
 * Two AppCompatActivity subclasses that add no members of their own.
 */
package com.talnenia.connect.admin.views.fees.activity

import androidx.appcompat.app.AppCompatActivity

/* The fee screens, opened with "batchID" (and "student_id"); their content is not part of this app's sources. */

class CreateBatchInstallmentActivity : AppCompatActivity()

class InstallmentActivity : AppCompatActivity()
