/*
 * Bare AppCompatActivity subclasses that add no members, so each shows only what AppCompatActivity
 * itself gives.
 */
package com.talnenia.connect.admin.views.batch.activity

import androidx.appcompat.app.AppCompatActivity

/* Screens that the batch screen opens with "batchID"; their content is not part of this app's sources. */

class BatchAnnouncementActivity : AppCompatActivity()

class BatchAddStudentsActivity : AppCompatActivity()

class BatchDuplicateActivity : AppCompatActivity()

class PendingStudentsActivity : AppCompatActivity()

class ActiveDevicesActivity : AppCompatActivity()
