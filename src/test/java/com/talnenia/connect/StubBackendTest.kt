package com.talnenia.connect

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.connect.talnenia.R
import com.talnenia.connect.admin.views.batch.activity.BatchManageActivity
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity
import com.talnenia.connect.retrofit.ApiUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.net.Socket

/** The screens against the stub backend, started as the README says, at the app's default address. */
class StubBackendTest : AppTest() {
    private lateinit var backend: Process

    @Before fun startBackend() {
        ApiUtils.baseUrl = defaultUrl
        backend = ProcessBuilder("python3", "stubs/backend/server.py").inheritIO().start()
        waitFor { runCatching { Socket("127.0.0.1", 8085).close() }.isSuccess }
    }

    @After fun stopBackend() {
        backend.destroy()
        backend.waitFor()
    }

    private fun studentsLabel(): String {
        val intent = Intent(app, BatchManageActivity::class.java).putExtra("batchID", "b1")
        val screen = Robolectric.buildActivity(BatchManageActivity::class.java, intent).setup().get().window.decorView
        waitFor { text(screen, R.id.tvStudentListLabel).isNotEmpty() }
        return text(screen, R.id.tvStudentListLabel)
    }

    @Test fun aStudentDeletedOnTheProfileLeavesTheBatchList() {
        assertEquals("Students List (2)", studentsLabel())
        val intent = Intent(app, BatchStudentProfileActivity::class.java).putExtra("batchID", "b1").putExtra("student_id", "s3")
        val profile = Robolectric.buildActivity(BatchStudentProfileActivity::class.java, intent).setup().get()
        waitFor { text(profile.window.decorView, R.id.tvStudentName) == "Arjun Singh" }
        assertEquals("Not Available", text(profile.window.decorView, R.id.tvStudentMobile))
        assertEquals("Vikram Singh", text(profile.window.decorView, R.id.tvParentsName))
        profile.findViewById<View>(R.id.imgDelete).performClick()
        idle()
        (profile.supportFragmentManager.findFragmentByTag("Delete Confirmation") as DialogFragment).requireView()
            .findViewById<View>(R.id.btnConfirmDelete).performClick()
        waitFor { profile.isFinishing }
        assertEquals("Students List (1)", studentsLabel())
    }
}
