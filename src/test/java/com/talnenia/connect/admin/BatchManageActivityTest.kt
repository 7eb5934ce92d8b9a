/*
 * Drives the batch management screen end to end through the stub server. It covers loading and
 * filtering students, linked courses, search, the options panel, editing, deleting or restoring
 * the batch, and the screens that each option opens. Most tests go through open(), which waits
 * until the student count label is filled, so their checks start from a loaded screen. The @Before
 * answers give four students, of whom exactly two pass the screen's filter, and a course list that
 * also holds one course the batch does not link.
 */
package com.talnenia.connect.admin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.talnenia.connect.AppTest
import com.talnenia.connect.admin.model.batch.RespBatchesInOrganisation
import com.talnenia.connect.admin.model.batch.RespStudentsInBatch
import com.talnenia.connect.admin.views.assignment.activity.AssignmentActivity
import com.talnenia.connect.admin.views.batch.activity.ActiveDevicesActivity
import com.talnenia.connect.admin.views.batch.activity.BatchAddStudentsActivity
import com.talnenia.connect.admin.views.batch.activity.BatchAnnouncementActivity
import com.talnenia.connect.admin.views.batch.activity.BatchCreateActivity
import com.talnenia.connect.admin.views.batch.activity.BatchDuplicateActivity
import com.talnenia.connect.admin.views.batch.activity.BatchManageActivity
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity
import com.talnenia.connect.admin.views.batch.activity.PendingStudentsActivity
import com.talnenia.connect.admin.views.batch.adapter.StudentsAdapter
import com.talnenia.connect.admin.views.batch.fragment.CourseBottomFragment
import com.talnenia.connect.admin.views.fees.activity.CreateBatchInstallmentActivity
import com.talnenia.connect.admin.views.fees.activity.InstallmentActivity
import com.talnenia.connect.admin.views.main.fragment.AdminDeleteConfirmationFragment
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CountDownLatch

class BatchManageActivityTest : AppTest() {
    /**
     * Builds one organisation membership with the two flags that the student filter is tested
     * against.
     */
    private fun org(id: String, active: Boolean, self: Boolean) = """{"orgId":"$id","active":$active,"isSelfRegistered":$self}"""

    /**
     * Wraps a student the way the reply nests it, as an object under users inside each list item,
     * with any number of memberships.
     */
    private fun student(id: String, name: String, vararg orgs: String) =
        """{"users":{"_id":"$id","name":"$name","organisations":[${orgs.joinToString(",")}]}}"""

    @Before fun answers() {
        // s1 is kept; s2 is dropped as self-registered; s3 is dropped because its last org1 entry
        // is inactive, although an earlier one is active; s4 is kept because its last org1 entry
        // is active. That gives the count of 2.
        answer("batch/students", """{"users":[${listOf(
            student("s1", "Ravi Kumar", org("org1", true, false)),
            student("s2", "Priya Sharma", org("org1", true, true)),
            student("s3", "Arjun Singh", org("org1", true, false), org("org2", true, false), org("org1", false, false)),
            student("s4", "Sriram Iyer", org("org1", false, false), org("org1", true, false))
        ).joinToString(",")}]}""")
        // The organisation offers c5 but the test batch never links it, so it must not appear; the
        // other courses appear in the order of this reply.
        answer("organisation/courses", """{"courseOffered":[{"_id":"c5","name":"Algebra"},{"_id":"c1","name":"Mechanics"},
            {"_id":"c2","name":"Optics"},{"_id":"c3","name":"Thermodynamics"}]}""")
    }

    private fun open(deleted: Boolean = false, courses: List<String> = listOf("c1", "c2", "c3")): ActivityController<BatchManageActivity> {
        // Batche takes an id, a name and linked course ids; the default of three courses leaves
        // one over for the More label.
        val intent = Intent(app, BatchManageActivity::class.java).putExtra("batchID", "b1").putExtra("is_deleted", deleted)
            .putExtra("current_batch", RespBatchesInOrganisation.Batche("b1", "Physics 2026", courses))
        // setup() runs create, start and resume, which sends the student request; the filled label
        // shows that this request has been answered.
        val controller = Robolectric.buildActivity(BatchManageActivity::class.java, intent).setup()
        waitFor { text(controller.get().window.decorView, R.id.tvStudentListLabel).isNotEmpty() }
        return controller
    }

    /**
     * Reads names from laid-out rows rather than from the data, so it checks what is displayed;
     * each call lays the list out again.
     */
    private fun names(activity: Activity): List<String?> {
        val adapter = activity.findViewById<RecyclerView>(R.id.rvStudents).adapter as StudentsAdapter
        return (0 until adapter.itemCount).map { text(row(activity.findViewById(R.id.rvStudents), it), R.id.tvStudentTitle) }
    }

    @Test fun listsActiveStudentsWithLoaderAndInitials() {
        // Holding the gate keeps the student reply back, so the loading state can be seen before
        // any data arrives.
        gate = CountDownLatch(1)
        // This launch carries only batchID and no current batch, yet the students still load.
        val activity = Robolectric.buildActivity(BatchManageActivity::class.java,
            Intent(app, BatchManageActivity::class.java).putExtra("batchID", "b1")).setup().get()
        val screen = activity.window.decorView
        assertTrue(shown(screen, R.id.pbStudents))
        assertFalse(shown(screen, R.id.rvStudents))
        // Releasing the gate lets the held reply and all later ones through, because a
        // counted-down latch never blocks again.
        gate!!.countDown()
        waitFor { text(screen, R.id.tvStudentListLabel) == "Students List (2)" }
        assertFalse(shown(screen, R.id.pbStudents))
        // The batch id travels in a JSON body, and the token pref becomes a Bearer header.
        assertEquals("""{"batchId":"b1"}""", last("batch/students").body)
        assertEquals("Bearer tk", last("batch/students").auth)
        // self-registered and inactive students are left out; the last entry for the organisation decides
        assertEquals(listOf("Ravi Kumar", "Sriram Iyer"), names(activity))
        // Row 1 is s4, so the initials are the first letters of its two name words, S and I.
        assertEquals("SI", text(row(activity.findViewById(R.id.rvStudents), 1), R.id.tvStudentLetter))
    }

    @Test fun failedRequestOrNoStudentLeftShowsEmptyState() {
        val controller = Robolectric.buildActivity(BatchManageActivity::class.java,
            Intent(app, BatchManageActivity::class.java).putExtra("batchID", "b1")).setup()
        val screen = controller.get().window.decorView
        // The first load succeeds with two students, so the empty state seen later comes from the
        // later replies.
        waitFor { text(screen, R.id.tvStudentListLabel) == "Students List (2)" }
        answer("batch/students", "{}", 500)
        // Pausing and then resuming makes the screen fetch the students again, so each new stub is
        // picked up without a relaunch.
        controller.pause().resume()
        // A 500 reply leaves the list in its empty state.
        waitFor { shown(screen, R.id.llNoItemError) }
        answer("batch/students", """{"users":[]}""")
        controller.pause().resume()
        // An empty users array still sets the count to zero and keeps the empty state visible.
        waitFor { text(screen, R.id.tvStudentListLabel) == "Students List (0)" }
        assertTrue(shown(screen, R.id.llNoItemError))
    }

    @Test fun linkedCoursesShowTwoAndMoreOpensTheFullList() {
        val controller = open()
        val screen = controller.get().window.decorView
        // The More label appears only after the course reply has been matched against the batch's
        // links.
        waitFor { shown(screen, R.id.tvMore) }
        // The course request carries the organisation id from the my_organization pref.
        assertEquals("""{"orgId":"org1"}""", last("organisation/courses").body)
        assertEquals("Mechanics", text(screen, R.id.tvBatchOne))
        assertEquals("Optics", text(screen, R.id.tvBatchTwo))
        // Three courses are linked and two are shown, so the label reads 1 More.
        assertEquals("1 More", text(screen, R.id.tvMore))
        screen.findViewById<View>(R.id.tvMore).performClick()
        idle()
        // The sheet is looked up after recreate(), so it must survive the rebuilt activity
        // together with the batch name and course list it was given.
        val sheet = controller.recreate().get().supportFragmentManager.findFragmentByTag("Course List") as CourseBottomFragment
        assertEquals("Physics 2026", text(sheet.requireView(), R.id.tvCourseBatchName))
        val courses = sheet.requireView().findViewById<ListView>(R.id.lvCourses).adapter
        // The full list holds every linked course and leaves out c5.
        assertEquals(listOf("Mechanics", "Optics", "Thermodynamics"), (0 until courses.count).map { courses.getItem(it) })
    }

    @Test fun fewerLinkedCoursesAfterAnEditHideTheSecondRowAndMore() {
        val activity = open().get()
        val screen = activity.window.decorView
        // Simulates an edit round trip: tap edit, then return RESULT_OK, with a batch holding the
        // given course ids, to the request that the tap started.
        fun edit(vararg courses: String) {
            activity.findViewById<View>(R.id.admin_toolbar).findViewById<View>(R.id.imgEdit).performClick()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
                .putExtra("batchID", "b1").putExtra("current_batch", RespBatchesInOrganisation.Batche("b1", "Physics 2026", courses.toList())))
        }
        waitFor { shown(screen, R.id.tvMore) }
        // Two linked courses fill both rows and leave nothing for More.
        edit("c2", "c1")
        waitFor { !shown(screen, R.id.tvMore) }
        // c1 is listed second in the edit but shows first, because the order follows the course
        // reply and not the batch's list.
        assertEquals("Mechanics", text(screen, R.id.tvBatchOne))
        // c9 matches no offered course, so only one row is filled and the second row hides.
        edit("c3", "c9")
        waitFor { !shown(screen, R.id.llBatchTwo) }
        assertEquals("Thermodynamics", text(screen, R.id.tvBatchOne))
    }

    @Test fun searchFiltersByNameAndBlankRestores() {
        val activity = open().get()
        val search = activity.findViewById<TextInputEditText>(R.id.etSearchStudents)
        // setText runs the search at once, and the match ignores case and looks inside names, so
        // RAM finds only s4.
        search.setText("RAM")
        assertEquals(listOf("Sriram Iyer"), names(activity))
        // While a search is active, the batch title and the add-students card are hidden.
        assertFalse(shown(activity.window.decorView, R.id.tvBatchTitle))
        assertFalse(shown(activity.window.decorView, R.id.cardView))
        // A blank query counts as no query and brings back both students and the title.
        search.setText(" ")
        assertEquals(listOf("Ravi Kumar", "Sriram Iyer"), names(activity))
        assertTrue(shown(activity.window.decorView, R.id.tvBatchTitle))
    }

    @Test fun seeMoreAndSeeLess() {
        val screen = open().get().window.decorView
        val button = screen.findViewById<Button>(R.id.btnExpandOptions)
        // Each tap flips both the lower options container and the button's label.
        button.performClick()
        assertTrue(shown(screen, R.id.clOptionsContainerBottom))
        assertEquals("See Less", button.text.toString())
        button.performClick()
        assertFalse(shown(screen, R.id.clOptionsContainerBottom))
        assertEquals("See More", button.text.toString())
    }

    @Test fun editBatchReturnsTheSavedBatchAndScreenShowsIt() {
        val activity = open().get()
        // The edit icon sits inside the included admin toolbar, so it is found through that view.
        activity.findViewById<View>(R.id.admin_toolbar).findViewById<View>(R.id.imgEdit).performClick()
        // The edit screen is started for a result, so its reply can be fed back later with
        // receiveResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BatchCreateActivity::class.java.name, started.intent.component!!.className)
        assertEquals("edit", started.intent.getStringExtra("mode"))

        answer("batch/edit", """{"_id":"b1","name":"Physics Advanced","courseOffered":["c2"]}""")
        // The edit screen is built from the intent that the manage screen produced, so its
        // prefilled name shows the batch was passed along.
        val edit = Robolectric.buildActivity(BatchCreateActivity::class.java, started.intent).setup().get()
        assertEquals("Physics 2026", edit.findViewById<EditText>(R.id.etBatchName).text.toString())
        edit.findViewById<EditText>(R.id.etBatchName).setText("Physics Advanced")
        edit.findViewById<View>(R.id.btnSaveBatch).performClick()
        waitFor { edit.isFinishing }
        // The edit is sent as query parameters; the query is read back decoded, which is why the
        // space appears as a plain space.
        assertEquals("batch_id=b1&name=Physics Advanced", last("batch/edit").query)
        val result = shadowOf(edit).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // The returned intent carries the batch id under the same batchID key that the manage
        // screen was opened with.
        assertEquals("b1", result.getStringExtra("batchID"))

        // Course requests are counted before the result, so the test can show that receiving the
        // result starts a fresh course load.
        val coursesAsked = sent.count { it.path == "organisation/courses" }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The new name appears straight after the result, without waiting for any request.
        assertEquals("Physics Advanced", text(activity.window.decorView, R.id.tvBatchTitle))
        waitFor { sent.count { it.path == "organisation/courses" } > coursesAsked }
    }

    @Test fun deleteAsksThenDeletesAndCloses() {
        val activity = open().get()
        answer("batch/delete", """{"message":"Batch deleted"}""")
        // The archive icon asks for confirmation in a sheet tagged Delete Batch instead of
        // deleting at once.
        activity.findViewById<View>(R.id.ivArchiveBatch).performClick()
        idle()
        var sheet = activity.supportFragmentManager.findFragmentByTag("Delete Batch") as AdminDeleteConfirmationFragment
        // Cancelling sends nothing and leaves the screen open.
        sheet.requireView().findViewById<View>(R.id.btnCancelDelete).performClick()
        idle()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.ivArchiveBatch).performClick()
        idle()
        sheet = activity.supportFragmentManager.findFragmentByTag("Delete Batch") as AdminDeleteConfirmationFragment
        sheet.requireView().findViewById<View>(R.id.btnConfirmDelete).performClick()
        waitFor { activity.isFinishing }
        // Exactly one delete request shows that the cancelled attempt sent none.
        assertEquals(1, sent.count { it.path == "batch/delete" })
        assertEquals("batch_id=b1", last("batch/delete").query)
    }

    @Test fun deletedBatchIsRestored() {
        answer("batch/restore", """{"message":"Batch restored"}""")
        // is_deleted switches the same icon from delete to restore, and the label says so.
        val activity = open(deleted = true).get()
        assertEquals("Restore Batch", text(activity.window.decorView, R.id.textView11))
        // Restore has no confirmation step: one tap sends the request and closes the screen.
        activity.findViewById<View>(R.id.ivArchiveBatch).performClick()
        waitFor { activity.isFinishing }
        assertEquals("""{"ids":["b1"]}""", last("batch/restore").body)
        // The toast repeats the message from the restore reply.
        assertEquals("Batch restored", ShadowToast.getTextOfLatestToast())
    }

    @Test fun optionsOpenTheirScreensWithTheBatch() {
        val activity = open().get()
        // Pairs each option view with the screen it must open; each of these screens receives the
        // batch id.
        listOf(R.id.ivAnnounce to BatchAnnouncementActivity::class.java, R.id.ivFees to CreateBatchInstallmentActivity::class.java,
            R.id.cardView to BatchAddStudentsActivity::class.java, R.id.ivDuplicateBatch to BatchDuplicateActivity::class.java,
            R.id.ivPendingRequests to PendingStudentsActivity::class.java, R.id.imgActiveDevice to ActiveDevicesActivity::class.java,
            R.id.ivHomework to AssignmentActivity::class.java
        ).forEach { (id, screen) ->
            activity.findViewById<View>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each check sees the screen
            // started by the click just before it.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            assertEquals("b1", intent.getStringExtra("batchID"))
        }
        // Homework also marks that it was opened from a batch, and the add-students card passes
        // the batch name.
        activity.findViewById<View>(R.id.ivHomework).performClick()
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("batch_flag", false))
        activity.findViewById<View>(R.id.cardView).performClick()
        assertEquals("Physics 2026", shadowOf(activity).nextStartedActivity.getStringExtra("course_batch_name"))
    }

    @Test fun studentRowOpensProfileOrFees() {
        val activity = open().get()
        // Row 0 is s1; its button opens the profile with the student id, the batch and the whole
        // user parcel.
        row(activity.findViewById(R.id.rvStudents), 0).findViewById<View>(R.id.btnViewStudent).performClick()
        val profile = shadowOf(activity).nextStartedActivity
        assertEquals(BatchStudentProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("s1", profile.getStringExtra("student_id"))
        assertEquals("b1", profile.getStringExtra("batchID"))
        assertEquals("Ravi Kumar", profile.getParcelableExtra<RespStudentsInBatch.User>("user")!!.users!!.name)

        val list = activity.findViewById<RecyclerView>(R.id.rvStudents)
        // An adapter built with fees as its fourth argument sends the same button to the
        // installments screen instead.
        list.adapter = StudentsAdapter(listOf(profile.getParcelableExtra("user")!!), activity, "b1", "fees")
        row(list, 0).findViewById<View>(R.id.btnViewStudent).performClick()
        val fees = shadowOf(activity).nextStartedActivity
        assertEquals(InstallmentActivity::class.java.name, fees.component!!.className)
        assertEquals("s1", fees.getStringExtra("student_id"))
    }
}
