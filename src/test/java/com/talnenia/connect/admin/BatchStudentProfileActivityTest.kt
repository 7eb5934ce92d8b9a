/*
 * Drives the student profile screen against the stub server. It covers the profile and devices,
 * missing details, device removal, messaging, notifying, changing the password or batch, deleting
 * and editing. open() launches with student s1 in batch b1 and waits until the name shows, which
 * means the profile reply has been applied. Sheets are found by their tags, and several tests
 * rebuild the activity with recreate() before they reach into a sheet, so each sheet must come
 * back intact.
 */
package com.talnenia.connect.admin

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.talnenia.connect.AppTest
import com.talnenia.connect.admin.model.batch.RespUserProfileDetail
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity
import com.talnenia.connect.admin.views.batch.activity.EditStudentProfileActivity
import com.talnenia.connect.admin.views.fees.activity.InstallmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class BatchStudentProfileActivityTest : AppTest() {
    /**
     * Name and phone are at the top level, and the other contact details are nested under extras.
     */
    private val profile = """{"id":"s1","name":"Ravi Kumar","phone":"9876543210","extras":{"email":"ravi@example.com",
        "fathersName":"Suresh Kumar","parentPhone":"9876500000","avatar":"ravi.png","preparingFor":"JEE","city":"Pune"}}"""

    @Before fun answers() {
        answer("user/profile", profile)
        answer("device/list", """{"devices":[{"deviceId":"d1","deviceName":"Pixel 7"},{"deviceId":"d2","deviceName":"Galaxy Tab"}]}""")
    }

    private fun open(): ActivityController<BatchStudentProfileActivity> {
        val intent = Intent(app, BatchStudentProfileActivity::class.java).putExtra("batchID", "b1").putExtra("student_id", "s1")
        val controller = Robolectric.buildActivity(BatchStudentProfileActivity::class.java, intent).setup()
        waitFor { text(controller.get().window.decorView, R.id.tvStudentName).isNotEmpty() }
        return controller
    }

    /**
     * Idling after the tap lets the fragment transaction that shows a sheet run.
     */
    private fun BatchStudentProfileActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * A sheet's view exists only after its transaction has run; requireView throws before that.
     */
    private fun BatchStudentProfileActivity.sheet(tag: String) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()

    private fun devices(activity: BatchStudentProfileActivity) = activity.findViewById<RecyclerView>(R.id.rvDevices)

    @Test fun showsProfileAndDevices() {
        val activity = open().get()
        val screen = activity.window.decorView
        // The student id travels in a JSON body.
        assertEquals("""{"student_id":"s1"}""", last("user/profile").body)
        // The initials come from the two name words, and the other fields are shown as received.
        assertEquals(listOf("Ravi Kumar", "RK", "9876543210", "ravi@example.com", "Suresh Kumar", "9876500000"),
            listOf(R.id.tvStudentName, R.id.tvStudentInitials, R.id.tvStudentMobile, R.id.tvStudentEmail, R.id.tvParentsName, R.id.tvParentPhone)
                .map { text(screen, it) })
        assertTrue(listOf(R.id.btnCallStudent, R.id.btnMessageStudent, R.id.btnEmailStudent, R.id.btnCallParent).all { shown(screen, it) })
        // Devices load in a separate request after the profile, so the test waits for them on
        // their own.
        waitFor { devices(activity).adapter?.itemCount == 2 }
        // The device list is requested with the query parameter user_id.
        assertEquals("user_id=s1", last("device/list").query)
        assertEquals("Galaxy Tab", text(row(devices(activity), 1), R.id.tvDeviceName))
        assertFalse(shown(screen, R.id.tvNoActiveDevices))
    }

    @Test fun missingDetailsShowNotAvailableAndHideTheirButtons() {
        // A phone of one space counts as missing, like the absent extras, so every contact field
        // reads Not Available and its buttons hide.
        answer("user/profile", """{"id":"s3","name":"Arjun Singh","phone":" ","extras":{}}""")
        answer("device/list", """{"devices":[]}""")
        val screen = open().get().window.decorView
        listOf(R.id.tvStudentMobile, R.id.tvStudentEmail, R.id.tvParentsName, R.id.tvParentPhone)
            .forEach { assertEquals("Not Available", text(screen, it)) }
        listOf(R.id.btnCallStudent, R.id.btnMessageStudent, R.id.btnEmailStudent, R.id.btnCallParent, R.id.btnMessageParent)
            .forEach { assertFalse(shown(screen, it)) }
        // With no devices, the no-devices note shows in place of the list.
        waitFor { shown(screen, R.id.tvNoActiveDevices) }
    }

    @Test fun removingADeviceReloadsTheList() {
        val activity = open().get()
        waitFor { devices(activity).adapter?.itemCount == 2 }
        // Both replies are set before the tap, because removing a device is followed by a reload
        // of the list.
        answer("device/remove", """{"message":"Pixel 7 removed"}""")
        answer("device/list", """{"devices":[{"deviceId":"d2","deviceName":"Galaxy Tab"}]}""")
        row(devices(activity), 0).findViewById<View>(R.id.btnRemoveDevice).performClick()
        waitFor { devices(activity).adapter?.itemCount == 1 }
        // Removal names both the user and the device in the query; d1 is the device in row 0.
        assertEquals("user_id=s1&device_id=d1", last("device/remove").query)
        // On success, the toast repeats the server's message.
        assertEquals("Pixel 7 removed", ShadowToast.getTextOfLatestToast())

        // On a 404, the toast shows a fixed error text rather than the server's message.
        answer("device/remove", """{"message":"Unknown id"}""", 404)
        row(devices(activity), 0).findViewById<View>(R.id.btnRemoveDevice).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error removing device" }
    }

    @Test fun messageGoesToTheNumberTappedAndNotifyToTheStudent() {
        val controller = open()
        answer("user/send-message", """{"message":"Message sent"}""")
        // The parent's message button was tapped, so the message must go to the parent's phone and
        // not the student's.
        controller.get().click(R.id.btnMessageParent)
        // The sheet is reached after the activity is rebuilt, so it must survive recreation.
        val activity = controller.recreate().get()
        activity.sheet("Message").findViewById<EditText>(R.id.etMessage).setText("Fees due")
        activity.sheet("Message").findViewById<View>(R.id.btnSendMessage).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Message sent" }
        // Numbers travel as an array under mobile_no, together with the organisation from prefs.
        assertEquals("""{"sms_message":"Fees due","mobile_no":["9876500000"],"organization":"org1"}""", last("user/send-message").body)

        answer("user/notify", """{"message":"Notification sent"}""")
        // Notify targets the student by id rather than by number.
        activity.click(R.id.ivNotify)
        activity.sheet("Notify Student").findViewById<EditText>(R.id.etMessage).setText("Class at 5")
        activity.sheet("Notify Student").findViewById<View>(R.id.btnSendMessage).performClick()
        // Unlike the message toast, the notify toast is fixed text and ignores the reply's
        // message.
        waitFor { ShadowToast.getTextOfLatestToast() == "Notification sent successfully" }
        assertEquals("""{"message":"Class at 5","organization":"org1","user_id":"s1"}""", last("user/notify").body)
    }

    @Test fun changePasswordAndChangeBatch() {
        val controller = open()
        val activity = controller.get()
        answer("user/change-password", """{"message":"Password changed"}""")
        activity.click(R.id.ivChangePassword)
        activity.sheet("Password").findViewById<EditText>(R.id.etNewPassword).setText("secret12")
        // The checkbox sets is_notification in the request.
        activity.sheet("Password").findViewById<CheckBox>(R.id.cbSendNotification).isChecked = true
        activity.sheet("Password").findViewById<View>(R.id.btnChangePassword).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Password changed" }
        // The password change takes a list of student ids, which here is just s1.
        assertEquals("""{"is_notification":true,"organization":"org1","new_password":"secret12","student_ids":["s1"]}""",
            last("user/change-password").body)

        answer("organisation/batches", """{"batches":[{"_id":"b1","name":"Physics 2026"},{"_id":"b2","name":"Chemistry 2025"}]}""")
        answer("batch/change-student", """{"message":"Student moved to Chemistry 2025"}""")
        activity.click(R.id.ivChangeBatch)
        val list = controller.recreate().get().sheet("Change Batch").findViewById<ListView>(R.id.lvBatches)
        // The batch list includes the current batch b1, so two rows appear.
        waitFor { list.adapter?.count == 2 }
        // Batches are requested for the organisation from prefs.
        assertEquals("org_id=org1", last("organisation/batches").query)
        // Tapping row 1 picks b2 and sends the move at once, with no confirmation step.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitFor { ShadowToast.getTextOfLatestToast() == "Student moved to Chemistry 2025" }
        assertEquals("student_id=s1&batch_id=b2", last("batch/change-student").query)
    }

    @Test fun deleteStudentAfterConfirmingClosesTheProfile() {
        val controller = open()
        answer("user/delete", """{"message":"User deleted"}""")
        controller.get().click(R.id.imgDelete)
        val activity = controller.recreate().get()
        // The delete sheet is reached after recreation; confirming sends the request and closes
        // the profile.
        activity.sheet("Delete Confirmation").findViewById<View>(R.id.btnConfirmDelete).performClick()
        waitFor { activity.isFinishing }
        // Deletion takes a list of user ids together with the organisation.
        assertEquals("""{"user_ids":["s1"],"organization":"org1"}""", last("user/delete").body)
    }

    @Test fun feesCallAndMail() {
        val activity = open().get()
        activity.click(R.id.ivFees)
        val fees = shadowOf(activity).nextStartedActivity
        assertEquals(InstallmentActivity::class.java.name, fees.component!!.className)
        assertEquals(listOf("s1", "b1"), listOf(fees.getStringExtra("student_id"), fees.getStringExtra("batchID")))
        activity.click(R.id.btnCallStudent)
        val call = shadowOf(activity).nextStartedActivity
        // The call button opens the dialer with the number rather than placing the call.
        assertEquals(Intent.ACTION_DIAL to "tel:9876543210", call.action to call.data.toString())
        activity.click(R.id.btnEmailStudent)
        // The mail intent is wrapped in a chooser, so the address is read from the inner intent
        // under EXTRA_INTENT.
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("ravi@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test fun editProfileNeedsNameMobileAndRollThenUpdates() {
        val controller = open()
        controller.get().click(R.id.imgEdit)
        val intent = shadowOf(controller.get()).nextStartedActivity
        // The edit screen receives the whole loaded profile as a parcel under STUDENT.
        assertEquals("Ravi Kumar", intent.getParcelableExtra<RespUserProfileDetail>("STUDENT")!!.name)
        val edit = Robolectric.buildActivity(EditStudentProfileActivity::class.java, intent).setup().get()
        fun field(id: Int) = edit.findViewById<EditText>(id)
        assertEquals("Suresh Kumar", field(R.id.etParentName).text.toString())
        // A name of one space is rejected as empty, and the roll number, never filled, is also
        // required; the prefilled mobile passes.
        field(R.id.etStudentName).setText(" ")
        edit.findViewById<View>(R.id.tvUpdateDetail).performClick()
        assertEquals("Enter Student's Name", field(R.id.etStudentName).error)
        assertEquals("Enter Student's Roll Number", field(R.id.etStudRollNum).error)
        assertEquals(null, field(R.id.etStudMno).error)
        // When validation fails, no request is sent.
        assertFalse(sent.any { it.path == "user/update-profile" })

        answer("user/update-profile", """{"message":"Profile updated"}""")
        field(R.id.etStudentName).setText("Ravi K")
        field(R.id.etStudRollNum).setText("12")
        edit.findViewById<View>(R.id.tvUpdateDetail).performClick()
        waitFor { edit.isFinishing }
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())
        // Every extras key is sent, with keys missing from the profile sent as empty strings, and
        // user_id and the organisation are added.
        assertEquals("""{"phone":"9876543210","name":"Ravi K","roll_no":"12","extras":{"address":"","fathersName":"Suresh Kumar",""" +
            """"city":"Pune","school":"","preparingFor":"JEE","state":"","avatar":"ravi.png","email":"ravi@example.com",""" +
            """"parentPhone":"9876500000","instituteName":""},"user_id":"s1","organization":"org1"}""", last("user/update-profile").body)

        // After the edit screen closes, a pause and resume reloads the profile, so the changed
        // reply shows.
        answer("user/profile", profile.replace("Ravi Kumar", "Ravi K"))
        controller.pause().resume()
        waitFor { text(controller.get().window.decorView, R.id.tvStudentName) == "Ravi K" }
    }
}
