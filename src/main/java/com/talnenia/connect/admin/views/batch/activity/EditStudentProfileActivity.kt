/*
 * Shows an editable student profile form, fills it from a profile passed in the intent, and sends
 * the edited values for update. onCreate stores the intent's profile, fills the fields through
 * setupUI, then observes the view model's error and success streams. Tapping the update control
 * runs callUpdateDetailsAPI, which validates and builds the request. A successful update shows a
 * message and leaves the screen; an error is shown and the form stays open for another try.
 */
package com.talnenia.connect.admin.views.batch.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.connect.talnenia.R
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.model.batch.Extras
import com.talnenia.connect.admin.model.batch.ReqUpdateProfile
import com.talnenia.connect.admin.model.batch.RespUpdateProfile
import com.talnenia.connect.admin.model.batch.RespUserProfileDetail
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import com.talnenia.connect.utils.Utils
import org.koin.android.ext.android.inject

class EditStudentProfileActivity : AppCompatActivity() {

    /**
     * Both dependencies come from Koin's `inject()`, which resolves them lazily on first use.
     */
    private val batchViewModel: BatchViewModel by inject()
    private val utils: Utils by inject()
    /**
     * Stays null when the intent has no "STUDENT" extra; the form then starts empty and the
     * request carries a null user id.
     */
    private var studentObj: RespUserProfileDetail? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_student_profile)

        this.findViewById<TextView>(R.id.tvAdminToolbarHeading).text =
            getString(R.string.edit_profile)
        this.findViewById<LinearLayout>(R.id.btAdminToolbarBack).setOnClickListener(View.OnClickListener {
            super.onBackPressed()
        })

        val obj = intent.getParcelableExtra<RespUserProfileDetail>("STUDENT")
        obj?.let { studObj ->
            studentObj = studObj
        }

        setupUI()

        // The error observer only displays the message, so the screen stays open and the form
        // keeps what was typed.
        batchViewModel.batchError().observe(this, Observer<String> { error ->
            utils.showError(error)
        })

        batchViewModel.updateStudentProfileSuccess().observe(this, Observer<RespUpdateProfile> { detailsUpdated ->
            detailsUpdated?.let {
                // Falls back to a fixed text when the response has no message.
                utils.showMessage(it.message ?: "Profile Updated Successfully")
                super.onBackPressed()
            }
        })
    }

    /**
     * Fills each field from the profile, with nested extras read null-safely so a missing extras
     * object leaves those fields empty. The roll number field is not filled here.
     */
    private fun setupUI() {
        studentObj?.let {
            this.findViewById<EditText>(R.id.etStudentName).setText(it.name)
            this.findViewById<EditText>(R.id.etStudMno).setText(it.phone)
            val extras = it.extras
            this.findViewById<EditText>(R.id.etStudEmail).setText(extras?.email)
            this.findViewById<EditText>(R.id.etStudCity).setText(extras?.city)
            this.findViewById<EditText>(R.id.etStudState).setText(extras?.state)
            this.findViewById<EditText>(R.id.etStudAddress).setText(extras?.address)
            this.findViewById<EditText>(R.id.etParentName).setText(extras?.fathersName)
            this.findViewById<EditText>(R.id.etParentPhone).setText(extras?.parentPhone)
            this.findViewById<EditText>(R.id.etIntituteName).setText(extras?.instituteName)
            this.findViewById<EditText>(R.id.etStudSchool).setText(extras?.school)
        }

        this.findViewById<TextView>(R.id.tvUpdateDetail).setOnClickListener({
            callUpdateDetailsAPI()
        })
    }

    private fun callUpdateDetailsAPI() {
        val name: String =
            this.findViewById<EditText>(R.id.etStudentName).text.toString()
        val mobile = this.findViewById<EditText>(R.id.etStudMno).text.toString()
        val rollNum = this.findViewById<EditText>(R.id.etStudRollNum).text.toString()
        val email = this.findViewById<EditText>(R.id.etStudEmail).text.toString()
        val city = this.findViewById<EditText>(R.id.etStudCity).text.toString()
        val state = this.findViewById<EditText>(R.id.etStudState).text.toString()
        val address = this.findViewById<EditText>(R.id.etStudAddress).text.toString()
        val fathersName = this.findViewById<EditText>(R.id.etParentName).text.toString()
        val parentPhone = this.findViewById<EditText>(R.id.etParentPhone).text.toString()
        val instituteName = this.findViewById<EditText>(R.id.etIntituteName).text.toString()
        val school = this.findViewById<EditText>(R.id.etStudSchool).text.toString()

        // Name, mobile and roll number must be non-blank. Blank or whitespace-only text fails, so
        // "  " counts as missing. Other fields may be empty and are sent as "".
        if (name.isNotBlank() && mobile.isNotBlank() && rollNum.isNotBlank()) {
            val userId = studentObj?.id
            // Defaults to "" when the preference is unset.
            val organizationId = Prefs.getString("my_organization","")
            // preparingFor and avatar have no form fields, so they are copied from the loaded
            // profile to keep their values; each other extra comes from the form.
            val extras = Extras(address, fathersName, city, school,studentObj?.extras?.preparingFor,state,studentObj?.extras?.avatar, email,parentPhone, instituteName)
            val updateProfileReq = ReqUpdateProfile(mobile, name, rollNum,extras,userId,organizationId)
            batchViewModel.updateStudentProfile(updateProfileReq)
        } else {
            // Each check runs on its own, so with name and roll number blank both fields show an
            // error at once.
            if (name.isBlank()) {
                this.findViewById<EditText>(R.id.etStudentName).setError("Enter Student's Name")
            }
            if (mobile.isBlank()) {
                this.findViewById<EditText>(R.id.etStudMno).setError("Enter Student's Mobile Number")
            }
            if (rollNum.isBlank()) {
                this.findViewById<EditText>(R.id.etStudRollNum).setError("Enter Student's Roll Number")
            }
        }
    }

}
