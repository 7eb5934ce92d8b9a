/*
 * Shows one student's profile inside a batch, with contact details, the student's active devices
 * and admin actions on the account. onCreate reads the batchID and student_id extras, runs
 * setupUI, starts the device fetch and registers LiveData observers on DeviceViewModel and
 * BatchViewModel. The profile itself is fetched again in every onResume. Its observer fills
 * studentNum, studentEmail, parentsNum and studentObject, which the click listeners read later.
 * The companion's studentProfileInterface turns message, password, delete and notify callbacks
 * into requests to BatchViewModel, each carrying the organization stored in Prefs.
 */
package com.talnenia.connect.admin.views.batch.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.connect.talnenia.R
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.model.batch.ReqChangeStudentPassword
import com.talnenia.connect.admin.model.batch.ReqNotifyStudent
import com.talnenia.connect.admin.model.batch.ReqSendMessage
import com.talnenia.connect.admin.model.batch.ReqUserDelete
import com.talnenia.connect.admin.model.batch.ReqUserProfileDetail
import com.talnenia.connect.admin.model.batch.RespUserProfileDetail
import com.talnenia.connect.admin.utility.EventListeners
import com.talnenia.connect.admin.views.batch.adapter.DeviceDetailsAdpater
import com.talnenia.connect.admin.views.batch.fragment.ChangeBatchFragment
import com.talnenia.connect.admin.views.batch.fragment.ChangePaswordBottomFragment
import com.talnenia.connect.admin.views.batch.fragment.SendMessageBottomFragment
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import com.talnenia.connect.admin.views.fees.activity.InstallmentActivity
import com.talnenia.connect.admin.views.main.fragment.DeleteConfirmationFragment
import com.talnenia.connect.devicelock.viewmodel.DeviceViewModel
import com.talnenia.connect.utils.TextUtils
import com.talnenia.connect.utils.Utils
import com.talnenia.connect.utils.ViewUtils
import kotlinx.android.synthetic.main.activity_batch_student_profile.*
import org.koin.android.ext.android.inject

class BatchStudentProfileActivity : AppCompatActivity() {

    private val utils: Utils by inject()
    private val batchViewModel: BatchViewModel by inject()
    private val deviceViewModel by inject<DeviceViewModel>()

    /**
     * Both IDs stay empty strings when the matching intent extra is absent, and every later
     * request uses them as they are.
     */
    private var batchID: String = ""
    private var studentID: String = ""
    private var studentName: String = ""
    private var studentNum: String = ""
    private var studentEmail: String = ""
    private var parentsNum: String = ""
    /**
     * Stays null until the first profile response arrives, so tapping edit before then puts a null
     * STUDENT extra into the intent.
     */
    private var studentObject: RespUserProfileDetail? = null

    /**
     * A single static slot shared by all instances: the most recently run setupUI owns it, and
     * reading it before any assignment throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var studentProfileInterface: StudentProfileInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_batch_student_profile)

        intent?.getStringExtra("batchID")?.let {
            batchID = it
        }

        intent?.getStringExtra("student_id")?.let {
            studentID = it
        }
        // setupUI runs before any request goes out, so the click listeners and the companion
        // callback object exist before the observers below can fire.
        setupUI()

        deviceViewModel.fetchAIndividualDeviceDetails(studentID)

        deviceViewModel.fetchAIndividualDeviceDetailsSuccess().observe(this) {
            // The layout manager and adapter are rebuilt on every emission, including the refetch
            // that follows a removal, so the list always reflects the latest response.
            rvDevices.layoutManager = LinearLayoutManager(this)
            rvDevices.adapter = DeviceDetailsAdpater(this, it, object : EventListeners {
                // Removes the selected device from the student's account
                override fun onClick(position: Int) {
                    // `it` is the list from this emission, so position indexes that snapshot; the
                    // safe calls pass a null deviceId if the list or entry is missing.
                    deviceViewModel.removeDevice(studentID, it?.get(position)?.deviceId)
                }
            })
            // A null list and an empty list are treated the same, swapping the RecyclerView for
            // the "no active devices" text.
            if (it.isNullOrEmpty()) {
                ViewUtils.hide(rvDevices)
                ViewUtils.show(tvNoActiveDevices)
            } else {
                ViewUtils.show(rvDevices)
                ViewUtils.hide(tvNoActiveDevices)
            }
        }

        // After a successful removal the list is fetched again, which re-enters the observer above
        // and rebuilds the adapter without the removed device.
        deviceViewModel.removeDeviceSuccess().observe(this) {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            deviceViewModel.fetchAIndividualDeviceDetails(studentID)
        }

        deviceViewModel.removeDeviceError().observe(this) {
            Toast.makeText(this, "Error removing device", Toast.LENGTH_SHORT).show()
        }

        // A single generic message covers errors from every BatchViewModel call observed here.
        batchViewModel.batchError().observe(this) {
            utils.showError("Some error occurred")
        }

        batchViewModel.sendMessageResponse().observe(this) {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }

        batchViewModel.changeStudentPasswordResponse().observe(this) {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }

        batchViewModel.userProfileDetailResponse().observe(this) {
            it?.let {

                //NAME
                tvStudentName.text = it.name
                // Stored for later use and defaulted to empty, while the label above takes the
                // nullable name directly.
                studentName = it.name ?: ""
                tvStudentInitials.text = TextUtils.getInitials(it.name ?: "")

                //PHONE NUM
                studentNum = it.phone ?: ""
                // isNotBlank treats a whitespace-only number as missing, hiding both call and
                // message buttons, so handlers never dial an empty number.
                if (studentNum.isNotBlank()) {
                    tvStudentMobile.text = studentNum
                    ViewUtils.show(btnCallStudent)
                    ViewUtils.show(btnMessageStudent)
                } else {
                    tvStudentMobile.text = "Not Available"
                    ViewUtils.hide(btnCallStudent)
                    ViewUtils.hide(btnMessageStudent)
                }

                //EMAIL
                studentEmail = it.extras?.email ?: ""
                if (studentEmail.isNotBlank()) {
                    tvStudentEmail.text = studentEmail
                    ViewUtils.show(btnEmailStudent)
                } else {
                    tvStudentEmail.text = "Not Available"
                    ViewUtils.hide(btnEmailStudent)
                }

                //PARENT NAME
                val parentName = it.extras?.fathersName ?: ""
                // The parent's name is display-only and has no action button, so only the label
                // changes.
                if (parentName.isNotBlank()) {
                    tvParentsName.text = parentName
                } else {
                    tvParentsName.text = "Not Available"
                }

                //PARENT NUM
                parentsNum = it.extras?.parentPhone ?: ""
                if (parentsNum.isNotBlank()) {
                    tvParentPhone.text = parentsNum
                    ViewUtils.show(btnCallParent)
                    ViewUtils.show(btnMessageParent)
                } else {
                    tvParentPhone.text = "Not Available"
                    ViewUtils.hide(btnCallParent)
                    ViewUtils.hide(btnMessageParent)
                }

                // Saved last, after all fields are set, for the edit screen to receive through the
                // STUDENT extra.
                studentObject = it

            }
        }

        batchViewModel.userDeleteResponse().observe(this) {
            utils.showError("User deleted successfully")
            // Closes this screen once the delete response arrives, returning to the previous
            // screen.
            super.onBackPressed()
        }

        batchViewModel.notifyStudentResponse().observe(this){
            utils.showMessage("Notification sent successfully")
        }

    }

    private fun setupUI() {

        admin_toolbar.findViewById<TextView>(R.id.tvAdminToolbarHeading).text = getString(R.string.student_profile)

        llBack.setOnClickListener {
            super.onBackPressed()
        }

        //FAB WORK
        imgDelete.visibility = View.VISIBLE
        imgEdit.visibility = View.VISIBLE

        imgDelete.setOnClickListener {
            DeleteConfirmationFragment(3).show(supportFragmentManager, "Delete Confirmation")
        }

        imgEdit.setOnClickListener {
            val intent = Intent(this, EditStudentProfileActivity::class.java)
            intent.putExtra("STUDENT", studentObject)
            startActivity(intent)
        }

        //OPTION BUTTONS
        ivNotify.setOnClickListener {
            // Uses the same fragment as sendMessage but with an empty fetchedNumber and first = 1,
            // where direct messages pass a number and first = 0.
            SendMessageBottomFragment(fetchedNumber = "", first = 1).show(
                supportFragmentManager,
                "Notify Student"
            )
        }
        ivChangePassword.setOnClickListener {
            changePassword()
        }
        ivChangeBatch.setOnClickListener {
            // Only the student ID is passed; the current batchID is not.
            ChangeBatchFragment(studentID).show(supportFragmentManager, "Change Batch")
        }
        ivFees.setOnClickListener {
            // Forwards both IDs under the same extra keys this activity reads in onCreate.
            val intent = Intent(this, InstallmentActivity::class.java)
            intent.putExtra("student_id", studentID)
            intent.putExtra("batchID", batchID)
            startActivity(intent)
        }

        //MESSAGE
        btnMessageStudent.setOnClickListener {
            sendMessage(studentNum)
        }
        btnMessageParent.setOnClickListener {
            sendMessage(parentsNum)
        }

        //CALL
        btnCallStudent.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call, so no call permission is needed.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$studentNum")
            startActivity(intent)
        }
        btnCallParent.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$parentsNum")
            startActivity(intent)
        }

        //MAIL
        btnEmailStudent.setOnClickListener {
            // The address goes in EXTRA_EMAIL as a one-element array, while the bare mailto: URI
            // with ACTION_SENDTO limits the targets to mail apps.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "message/rfc822"
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(studentEmail))
            startActivity(Intent.createChooser(intent, "Send mail"))
        }

        // Each callback just forwards to its private call*API helper, which builds the request
        // from this activity's studentID and the stored organization.
        studentProfileInterface = object : StudentProfileInterface {
            override fun onMessageSend(message: String, phoneNum: String) {
                callSendMessageAPI(message, phoneNum)
            }

            override fun onChangePassword(newPass: String, shouldSendNotif: Boolean) {
                callChangePasswordAPI(newPass, shouldSendNotif)
            }

            override fun onDeleteStudent() {
                callDeleteStudentAPI()
            }

            override fun onNotifyStudent(message: String) {
                callNotifyStudentAPI(message)
            }
        }
    }

    /**
     * Callback contract for actions started from this screen; it has no return values, and results
     * come back only through the BatchViewModel observers in onCreate.
     */
    interface StudentProfileInterface {
        fun onMessageSend(message: String, phoneNum: String)
        fun onChangePassword(newPass: String, shouldSendNotif: Boolean)
        fun onDeleteStudent()
        fun onNotifyStudent(message: String)
    }

    /**
     * Opens the message sheet with the student's or parent's number, as read at click time from
     * fields set by the profile observer.
     */
    private fun sendMessage(phoneNumber: String) {
        SendMessageBottomFragment(fetchedNumber = phoneNumber, first = 0).show(
            supportFragmentManager,
            "Message"
        )
    }

    private fun changePassword() {
        ChangePaswordBottomFragment().show(supportFragmentManager, "Password")
    }

    private fun callFetchUserDetailsAPI() {
        // Only the student ID goes into this request, so an empty studentID is sent as it is.
        val userProfileDetailsRequest = ReqUserProfileDetail(
            student_id = studentID
        )
        batchViewModel.fetchUserProfileDetail(userProfileDetailsRequest)
    }

    private fun callSendMessageAPI(message: String, number: String) {
        // The single number is wrapped in a one-element list; organization falls back to an empty
        // string when no my_organization preference is stored.
        val sendMessageRequest = ReqSendMessage(
            sms_message = message,
            mobile_no = listOf(number),
            organization = Prefs.getString("my_organization", "")
        )
        batchViewModel.sendMessage(sendMessageRequest)
    }

    private fun callChangePasswordAPI(password: String, shouldSendSMS: Boolean) {
        // shouldSendSMS from the callback maps to is_notification, and the password change targets
        // only this student, as a one-element list.
        val changePasswordRequest = ReqChangeStudentPassword(
            is_notification = shouldSendSMS,
            organization = Prefs.getString("my_organization", ""),
            new_password = password,
            student_ids = listOf(studentID)
        )
        batchViewModel.changePassword(changePasswordRequest)
    }

    private fun callDeleteStudentAPI() {
        // Deletes just this student. On success the userDeleteResponse observer leaves the screen.
        val deleteUserRequest = ReqUserDelete(
            user_ids = listOf(studentID),
            organization = Prefs.getString("my_organization", "")
        )
        batchViewModel.deleteUser(deleteUserRequest)
    }

    private fun callNotifyStudentAPI(message: String) {
        // Unlike the SMS request, this notification is addressed by user_id rather than a phone
        // number.
        val notifyStudentRequest = ReqNotifyStudent(
            message = message,
            organization = Prefs.getString("my_organization", ""),
            user_id = studentID
        )
        batchViewModel.sendIndividualNotification(notifyStudentRequest)
    }

    /**
     * Fetching in onResume rather than onCreate means changes saved in EditStudentProfileActivity
     * show up when the user comes back here.
     */
    override fun onResume() {
        super.onResume()
        callFetchUserDetailsAPI()
    }

    override fun onDestroy() {
        super.onDestroy()
        batchViewModel.disposeElements()
    }

}
