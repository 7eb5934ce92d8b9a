/*
 * Robolectric tests for the practice MCQ question fragment and for DownloadUtils.downloadFiles.
 * show() hosts the fragment in a bare activity; the tests queue canned server replies with answer,
 * click options and submit, then read the results through shadows: each MathView's loaded page and
 * background color, the practice/store request body and the EventBus events caught by this
 * instance. The Constants counters are static and outlive a test, so each test saves the starting
 * value and asserts on the change.
 */
package com.talnenia.connect.ui

import android.app.DownloadManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.connect.talnenia.R
import com.talnenia.connect.AppTest
import com.talnenia.connect.admin.utility.DownloadUtils
import com.talnenia.connect.data.model.quiz.QuestionPractice
import com.talnenia.connect.persistance.AppDatabase
import com.talnenia.connect.ui.parent.practice.fragments.PracticeQuestionMCQFragment
import com.talnenia.connect.utils.Constants
import com.talnenia.connect.utils.events.NextQueEvent
import com.talnenia.connect.utils.events.PauseTimer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import katex.hourglass.`in`.mathlib.MathView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

class PracticeAndDownloadTest : AppTest() {
    /**
     * Only o2 is correct. The assertions expect text that has markup, like the question and option
     * 1, to reach its MathView as is, and plain text, like option 2 and the solution, to arrive
     * wrapped in html and body tags.
     */
    private val question = QuestionPractice("q1", "What is <b>2+2</b>?", "2+2 = 4", listOf(
        QuestionPractice.Option("o1", "<p>x<sup>2</sup></p>", false), QuestionPractice.Option("o2", "4", true),
        QuestionPractice.Option("o3", "5", false), QuestionPractice.Option("o4", "22", false)))
    /**
     * Events delivered while show() has this instance registered, in arrival order.
     */
    val events = mutableListOf<Any>()

    @Subscribe fun on(event: PauseTimer) { events.add(event) }
    @Subscribe fun on(event: NextQueEvent) { events.add(event) }

    /**
     * show() registers this instance on the process-wide default bus, so unregistering stops it
     * from receiving later tests' events. The reset removes the TestScheduler handler that the
     * timing test installs.
     */
    @After fun unregister() {
        EventBus.getDefault().unregister(this)
        RxJavaPlugins.reset()
    }

    /**
     * Shows q1 as question number 3. The stored practice_attempt_id comes back as
     * practiceAttemptId in the upload, and commitNow makes the views exist before the content
     * container is returned.
     */
    private fun show(): View {
        EventBus.getDefault().register(this)
        prefs("practice_attempt_id" to "pa1")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, PracticeQuestionMCQFragment.newInstance(question, 3)).commitNow()
        return activity.findViewById(android.R.id.content)
    }

    /**
     * Data of the last loadDataWithBaseURL call on that MathView.
     */
    private fun page(view: View, id: Int) = shadowOf(view.findViewById<MathView>(id)).lastLoadDataWithBaseURL.data

    private fun color(view: View, id: Int) = shadowOf(view.findViewById<MathView>(id)).backgroundColor

    private fun color(res: Int) = ContextCompat.getColor(app, res)

    @Test fun restoredChoiceThenWrongAnswerUploadsAndNextAsksForTheNextQuestion() {
        // Seeds a saved status for q1 with o3 chosen, which the fragment restores as the selected
        // option on opening.
        GlobalContext.get().get<AppDatabase>().openHelper.writableDatabase
            .execSQL("INSERT INTO question_status (id, ques_status, optionId) VALUES (?, ?, ?)", arrayOf<Any>("q1", 1, "o3"))
        answer("practice/store", """{"message":"Answer stored"}""")
        val incorrect = Constants.INCORRECT_COUNT
        val view = show()
        assertEquals("3", view.findViewById<TextView>(R.id.tv_queNo).text.toString())
        assertEquals("What is <b>2+2</b>?", page(view, R.id.practiceMathViewQ))
        assertEquals("<p>x<sup>2</sup></p>", page(view, R.id.practiceMathViewOption1))
        assertEquals("<html><body>4</body></html>", page(view, R.id.practiceMathViewOption2))
        assertEquals(color(R.color.selected_pratice_color), color(view, R.id.practiceMathViewOption3))

        // Choosing option 1 replaces the restored choice, so option 3 must lose its selected
        // color.
        view.findViewById<View>(R.id.option1_click_web).performClick()
        assertEquals(color(R.color.selected_pratice_color), color(view, R.id.practiceMathViewOption1))
        assertEquals(color(R.color.white), color(view, R.id.practiceMathViewOption3))
        view.findViewById<Button>(R.id.submit_answer).performClick()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.solution_textView).visibility)
        assertEquals("<html><body>2+2 = 4</body></html>", page(view, R.id.practiceMathViewAnswer))
        assertEquals(color(R.color.incorrect_color), color(view, R.id.practiceMathViewOption1))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.corrFrame_2).visibility)
        assertEquals(incorrect + 1, Constants.INCORRECT_COUNT)
        assertEquals("Next", view.findViewById<Button>(R.id.submit_answer).text.toString())
        // The upload is asynchronous, so this polls until it has been sent. No scheduler time
        // passes in this test and responseTime is 1.
        waitFor { sent.any { it.path == "practice/store" } }
        assertEquals("""{"options":["o1"],"practiceAttemptId":"pa1","questionId":"q1","questionType":"MCQ","responseTime":1}""",
            last("practice/store").body)
        // single() also proves that submit posted exactly one event.
        assertTrue(events.single() is PauseTimer)

        // The same button, now labelled Next, must post NextQueEvent without counting the answer a
        // second time.
        view.findViewById<Button>(R.id.submit_answer).performClick()
        assertTrue(events.last() is NextQueEvent)
        assertEquals(incorrect + 1, Constants.INCORRECT_COUNT)
    }

    /**
     * The TestScheduler replaces the computation scheduler before show(), so the fragment's timers
     * move only when the test advances them. The fragment is made visible twice and 3 seconds
     * pass, and the upload must report 4, against 1 in the first test where no time passes. So the
     * second visible call must not start a second count. The 403 reply must raise the Problem in
     * account dialog.
     */
    @Test fun rightAnswerCountsTheTimeOnceAndAFailedUploadShowsTheAccountDialog() {
        val ticks = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        answer("practice/store", "{}", 403)
        val right = Constants.RIGHT_COUNT
        val view = show()
        val fragment = FragmentManager.findFragment<PracticeQuestionMCQFragment>((view as ViewGroup).getChildAt(0))
        repeat(2) { fragment.setMenuVisibility(true) }
        ticks.advanceTimeBy(3, TimeUnit.SECONDS)
        // Runs the main-looper work that the ticks queued before the option is chosen.
        idle()
        view.findViewById<View>(R.id.option2_click_web).performClick()
        view.findViewById<Button>(R.id.submit_answer).performClick()
        assertEquals(color(R.color.correct_color), color(view, R.id.practiceMathViewOption2))
        assertEquals(View.GONE, view.findViewById<View>(R.id.corrFrame_2).visibility)
        assertEquals(right + 1, Constants.RIGHT_COUNT)
        waitFor { sent.any { it.path == "practice/store" } }
        assertTrue(last("practice/store").body.contains(""""responseTime":4"""))
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Problem in account", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    /**
     * Traces the naming rule. The title Chapter 1.pdf with a .pdf URL keeps its name, but with a
     * .png URL it becomes Chapter 1.pdf.png, and notes.v2 gets .jpg and .xlsx appended. Each URL
     * queues one request with the shared title, in a folder under Download named by the stored
     * app_name. Each MIME type follows the URL's extension.
     */
    @Test fun downloadsGoToTheAppFolderWithTheirTypes() {
        prefs("app_name" to "Connect")
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        DownloadUtils.downloadFiles(listOf("https://files.example.com/a/notes.pdf", "https://files.example.com/b/photo.png"),
            "Chapter 1.pdf", activity)
        DownloadUtils.downloadFiles(listOf("https://files.example.com/c/scan.jpg", "https://files.example.com/d/marks.xlsx"), "notes.v2", activity)
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(4, manager.requestCount)
        val requests = (0L..3L).map { shadowOf(manager.getRequest(it)) }
        assertEquals(listOf("Chapter 1.pdf", "Chapter 1.pdf", "notes.v2", "notes.v2"), requests.map { it.title.toString() })
        assertEquals(listOf("Connect/Chapter 1.pdf", "Connect/Chapter 1.pdf.png", "Connect/notes.v2.jpg", "Connect/notes.v2.xlsx"),
            requests.map { it.destination.path!!.substringAfter("Download/") })
        assertEquals(listOf("application/pdf", "image/png", "image/jpeg",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"), requests.map { it.mimeType.toString() })
    }
}
