/*
 * Shows one multiple-choice practice question with four options rendered in math views, lets the
 * learner pick one, and on submit reveals the solution, colours the answers and uploads the
 * response. newInstance packs the question and its number into arguments, and onViewCreated reads
 * them, finds the correct option id, restores an earlier highlight from the local DAO and wires
 * the click listeners. Each option tap records selectedPos and rebuilds the request map through
 * prepResponse, and the submit button later reads that map and userResponseId. A per-second
 * counter started from setMenuVisibility feeds timeTaken into the map. EventBus events ask the
 * host to pause its timer or move to the next question.
 */
package com.talnenia.connect.ui.parent.practice.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.connect.talnenia.R
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.customviews.RegularTextView
import com.talnenia.connect.data.model.quiz.QuestionPractice
import com.talnenia.connect.model.practice.ReqStorePractice
import com.talnenia.connect.model.practice.StorePracticeResponse
import com.talnenia.connect.persistance.dao.ApplicationDao
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.retrofit.UserService
import com.talnenia.connect.utils.Constants
import com.talnenia.connect.utils.DetectHtml
import com.talnenia.connect.utils.Utils
import com.talnenia.connect.utils.events.NextQueEvent
import com.talnenia.connect.utils.events.PauseTimer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import katex.hourglass.`in`.mathlib.MathView
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PracticeQuestionMCQFragment : Fragment() {
    /**
     * Set from arguments in onViewCreated; every option and answer method reads it, so none of
     * them may run before that.
     */
    private lateinit var questionData: QuestionPractice
    /**
     * 1-based position of the tapped option (1 to 4), or 0 while nothing has been tapped;
     * setRightAnswer compares it with the correct option's position.
     */
    private var selectedPos = 0
    /**
     * False while submit still means "check answer"; the first press sets it, so the next press
     * posts NextQueEvent instead.
     */
    private var loadNextQue = false
    private val utils: Utils by inject()
    /**
     * Starts at 1 and gains one per interval tick; prepResponse snapshots it when an option is
     * tapped, so a tap after 5 ticks stores 6.
     */
    private var timeTaken = 1
    private val detectHtml: DetectHtml by inject()
    /**
     * Request fields keyed by name, replaced on each option tap; it stays empty until the first
     * tap.
     */
    private lateinit var map: HashMap<String, Any?>
    /**
     * Holds the interval subscription so it can be replaced on each visible call and disposed in
     * onDestroy.
     */
    private val compositeDisposable = CompositeDisposable()
    private val applicationDao: ApplicationDao by inject()
    /**
     * Id of the last tapped option; callStorePracticeApi does not read it, only the
     * answer-colouring methods do.
     */
    private var userResponseId: String = ""
    /**
     * If several options are flagged correct, the loop in onViewCreated keeps the last one; if
     * none is, it stays empty and no correct option is marked.
     */
    private var rightOptionId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_practice_question_mcq, container, false)
    }

    /**
     * Created when the fragment is constructed and used only by callStorePracticeApi.
     */
    val userService: UserService = ApiUtils.getUserService()

    @SuppressLint("CheckResult", "SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        map = HashMap()
        // The double-bang throws when the fragment has no arguments, so instances must come from
        // newInstance.
        questionData = arguments!!.getSerializable(QUESTION) as QuestionPractice
        requireView().findViewById<TextView>(R.id.tv_queNo).text =
            arguments!!.getInt("no", 0).toString()
        rightOptionId = ""
        questionData.options.forEach {
            if (it.correct) {
                rightOptionId = it.id
            }
        }
        // Each WebView gets JavaScript and a client that swallows link navigation, so a link
        // inside question or option HTML does not load a new page.
        requireView().findViewById<WebView>(R.id.question_html).settings.defaultFontSize = 17
        requireView().findViewById<WebView>(R.id.question_html).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.question_html).webViewClient =
            QuestionWebViewClient()
        requireView().findViewById<WebView>(R.id.option1_html).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.option1_html).webViewClient =
            Option1WebViewClient()
        requireView().findViewById<WebView>(R.id.option2_html).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.option2_html).webViewClient =
            Option2WebViewClient()
        requireView().findViewById<WebView>(R.id.option3_html).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.option3_html).webViewClient =
            Option3WebViewClient()
        requireView().findViewById<WebView>(R.id.option4_html).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.option4_html).webViewClient =
            Option4WebViewClient()

        // Restore the previously chosen option, if the question was answered before
        applicationDao.getQuestionStatusById(questionData.id)?.apply {
            // Only status 1 restores a choice, and the saved optionId is matched by position
            // against the four option ids. This only colours the option; selectedPos,
            // userResponseId and the map stay unset until the learner taps again.
            if (this.ques_status == 1)
                when (this.optionId) {
                    questionData.options[0].id -> {
                        setOption1()
                    }
                    questionData.options[1].id -> {
                        setOption2()
                    }
                    questionData.options[2].id -> {
                        setOption3()
                    }
                    questionData.options[3].id -> {
                        setOption4()
                    }
                }
        }

        requireView().findViewById<Button>(R.id.submit_answer).typeface = utils.getRegularFont()

        // The four views are in option order, so list[i] displays options[i].
        val list = arrayOf<MathView>(
            requireView().findViewById(R.id.practiceMathViewOption1),
            requireView().findViewById(R.id.practiceMathViewOption2),
            requireView().findViewById(R.id.practiceMathViewOption3),
            requireView().findViewById(R.id.practiceMathViewOption4),
        )

        // Content already detected as HTML is shown as is; anything else is first converted by
        // utils.getHtmlString. The question body and the solution below follow the same rule.
        for (i in 0..questionData.options.size - 1) {
            if (detectHtml.isHtml(questionData.options[i].value)) {
                list[i].setDisplayText(questionData.options[i].value)
            } else {
                list[i].setDisplayText(
                    utils.getHtmlString(questionData.options[i].value)
                )
            }
        }

        if (detectHtml.isHtml(questionData.body)) {
            requireView().findViewById<MathView>(R.id.practiceMathViewQ)
                .setDisplayText(questionData.body)
        } else {
            requireView().findViewById<MathView>(R.id.practiceMathViewQ)
                .setDisplayText(
                    utils.getHtmlString(questionData.body)
                )
        }


        // The same button serves twice: the first press reveals and grades, the next one asks the
        // host for the next question.
        requireView().findViewById<Button>(R.id.submit_answer).setOnClickListener {
            if (loadNextQue) {
                EventBus.getDefault().post(NextQueEvent())
                loadNextQue = true
            } else {
                // Reveal path: show the solution, colour the answers, pause the host timer,
                // relabel the button and, where an option was tapped, upload the response.
                requireView().findViewById<RegularTextView>(R.id.solution_textView).visibility =
                    View.VISIBLE

                if (detectHtml.isHtml(questionData.solution)) {
                    requireView().findViewById<MathView>(R.id.practiceMathViewAnswer)
                        .setDisplayText(questionData.solution)
                } else {
                    requireView().findViewById<MathView>(R.id.practiceMathViewAnswer)
                        .setDisplayText(utils.getHtmlString(questionData.solution))
                }

                // setRightAnswer and setWrongAnswer each update a shared counter in Constants, so
                // every reveal adds to at most one of the two.
                setRightAnswer()

                setWrongAnswer()


                // The host is told to pause as soon as the answer is shown, even when nothing is
                // uploaded.
                EventBus.getDefault().post(PauseTimer())
                loadNextQue = true
                requireView().findViewById<Button>(R.id.submit_answer).text = "Next"
                // Before any option is tapped the map is empty and nothing is uploaded.
                if ((map.get("questionId") ?: "") != "") {
                    callStorePracticeApi()
                }

            }
        }
        // Each row stores its 1-based position, repaints the four backgrounds so only this one is
        // marked, and rebuilds the request with that option's id; a later tap replaces the earlier
        // choice.
        requireView().findViewById<LinearLayout>(R.id.option1_click_web).setOnClickListener {
            selectedPos = 1
            setOption1()
            prepResponse(questionData.options[0].id)
        }
        requireView().findViewById<LinearLayout>(R.id.option2_click_web).setOnClickListener {
            selectedPos = 2
            setOption2()
            prepResponse(questionData.options[1].id)
        }
        requireView().findViewById<LinearLayout>(R.id.option3_click_web).setOnClickListener {
            selectedPos = 3
            setOption3()
            prepResponse(questionData.options[2].id)
        }
        requireView().findViewById<LinearLayout>(R.id.option4_click_web).setOnClickListener {
            selectedPos = 4
            setOption4()
            prepResponse(questionData.options[3].id)
        }
    }

    /**
     * Returning true tells the WebView the URL is handled, so it stays on its content; the four
     * option clients below behave the same way.
     */
    private class QuestionWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }
    }

    private class Option1WebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }
    }

    private class Option2WebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }
    }

    private class Option3WebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }
    }

    private class Option4WebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return true
        }
    }

    /**
     * The fragment uses this as a signal that its page has become visible. Each true call starts a
     * once-per-second counter on the main thread, in place of any earlier one.
     */
    override fun setMenuVisibility(visible: Boolean) {
        if (visible) {
            // Disposing the old interval first keeps repeated visible calls from stacking counters
            // that would each add to timeTaken. timeTaken is not reset, so counting resumes from
            // its last value, and a false call leaves the running counter alone.
            compositeDisposable.clear()
            val subscribe = Observable.interval(1, TimeUnit.SECONDS).observeOn(
                AndroidSchedulers.mainThread()
            ).subscribe {
                timeTaken++
            }
            compositeDisposable.add(subscribe)
        }
        super.setMenuVisibility(visible)
    }

    override fun onDestroy() {
        // Stops the interval so it no longer ticks once the fragment is destroyed.
        compositeDisposable.clear()
        super.onDestroy()
    }


    /**
     * Builds a fresh map on every tap, so only the latest choice and its time are sent. A null
     * option gives an empty options list and leaves userResponseId unchanged.
     */
    private fun prepResponse(option: String?) {
        map = HashMap()
        val optionList = ArrayList<String>()
        if (option != null) {
            optionList.add(option)
        }
        map["practiceAttemptId"] = utils.getCurrentAttemptId()
        map["questionId"] = questionData.id
        map["responseTime"] = timeTaken
        map["options"] = optionList
        if (option != null) {
            userResponseId = option
        }
    }

    /**
     * setBackgroundResource can replace a view's padding with the drawable's own, so the four
     * values are saved first and put back afterwards.
     */
    private fun setViewBackgroundWithoutResettingPadding(v: View, backgroundResId: Int) {
        val paddingBottom = v.paddingBottom
        val paddingLeft = v.paddingLeft
        val paddingRight = v.paddingRight
        val paddingTop = v.paddingTop

        v.setBackgroundResource(backgroundResId)

        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    /**
     * Selection is exclusive: one view gets the selected colour and the other three go back to
     * white; setOption2 to setOption4 follow the same pattern.
     */
    private fun setOption1() {
        makeSelection(requireView().findViewById(R.id.practiceMathViewOption1))

        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption2))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption3))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption4))
    }

    private fun setOption2() {

        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption1))
        makeSelection(requireView().findViewById(R.id.practiceMathViewOption2))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption3))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption4))
    }

    private fun setOption3() {
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption1))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption2))
        makeSelection(requireView().findViewById(R.id.practiceMathViewOption3))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption4))
    }

    private fun setOption4() {
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption1))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption2))
        makeDeselection(requireView().findViewById(R.id.practiceMathViewOption3))
        makeSelection(requireView().findViewById(R.id.practiceMathViewOption4))
    }

    /**
     * Runs only when the chosen id differs from the correct one. The chosen option is found by
     * position, coloured as incorrect and counted once. An id that matches none of the four
     * options colours nothing and counts nothing.
     */
    private fun setWrongAnswer() {
        if (!userResponseId.contentEquals(rightOptionId)) {
            if (userResponseId == questionData.options[0].id) {
                showIncorrect(requireView().findViewById(R.id.practiceMathViewOption1))
                Constants.INCORRECT_COUNT++
            } else if (userResponseId == questionData.options[1].id) {
                showIncorrect(requireView().findViewById(R.id.practiceMathViewOption2))
                Constants.INCORRECT_COUNT++
            } else if (userResponseId == questionData.options[2].id) {
                showIncorrect(requireView().findViewById(R.id.practiceMathViewOption3))
                Constants.INCORRECT_COUNT++
            } else if (userResponseId == questionData.options[3].id) {
                showIncorrect(requireView().findViewById(R.id.practiceMathViewOption4))
                Constants.INCORRECT_COUNT++
            }
        }
    }

    /**
     * Counts a right answer by comparing ids, then finds the correct option's position. If the
     * learner picked that position, its view gets the correct colour; otherwise the matching
     * corrFrame is made visible. Example: the correct option is options[2] and option 1 was
     * tapped, so corrFrame_3 is shown and setWrongAnswer colours option 1 as incorrect.
     */
    private fun setRightAnswer() {

        if (userResponseId.contentEquals(rightOptionId)) {
            Constants.RIGHT_COUNT++
        }

        if (rightOptionId == questionData.options[0].id) {
            if (selectedPos == 1) {
                showCorrect(requireView().findViewById(R.id.practiceMathViewOption1))
            } else {
                requireView().findViewById<RelativeLayout>(R.id.corrFrame_1).visibility =
                    View.VISIBLE
            }
        } else if (rightOptionId == questionData.options[1].id) {
            if (selectedPos == 2) {
                showCorrect(requireView().findViewById(R.id.practiceMathViewOption2))
            } else {
                requireView().findViewById<RelativeLayout>(R.id.corrFrame_2).visibility =
                    View.VISIBLE
            }
        } else if (rightOptionId == questionData.options[2].id) {
            if (selectedPos == 3) {
                showCorrect(requireView().findViewById(R.id.practiceMathViewOption3))
            } else {
                requireView().findViewById<RelativeLayout>(R.id.corrFrame_3).visibility =
                    View.VISIBLE
            }
        } else if (rightOptionId == questionData.options[3].id) {
            if (selectedPos == 4) {
                showCorrect(requireView().findViewById(R.id.practiceMathViewOption4))
            } else {
                requireView().findViewById<RelativeLayout>(R.id.corrFrame_4).visibility =
                    View.VISIBLE
            }
        }
    }


    /**
     * When the fragment has no context, the colour change is skipped; the other three colour
     * helpers do the same.
     */
    fun makeSelection(mathView: MathView) {
        context?.let {
            mathView.setBackgroundColor(
                ContextCompat.getColor(
                    it,
                    R.color.selected_pratice_color
                )
            )
        }

    }

    fun makeDeselection(mathView: MathView) {
        context?.let { mathView.setBackgroundColor(ContextCompat.getColor(it, R.color.white)) }

    }

    fun showCorrect(mathView: MathView) {
        context?.let {
            mathView.setBackgroundColor(
                ContextCompat.getColor(
                    it,
                    R.color.correct_color
                )
            )
        }
    }

    fun showIncorrect(mathView: MathView) {
        context?.let {
            mathView.setBackgroundColor(
                ContextCompat.getColor(
                    it,
                    R.color.incorrect_color
                )
            )
        }
    }

    /**
     * Sends the tapped option, its question id and its time from the map, and reads the attempt id
     * again from utils rather than from the map. The token falls back to a single space when none
     * is stored.
     */
    fun callStorePracticeApi() {
        val token = "Bearer " + Prefs.getString("token", " ")
        val examData = ReqStorePractice().apply {
            // The casts rely on the types prepResponse stores: a List of String, a String and an
            // Int.
            this.options = map.get("options") as List<String>?

            this.practiceAttemptId = utils.getCurrentAttemptId()
            this.questionId = map.get("questionId") as String?
            this.questionType = "MCQ"
            this.responseTime = map.get("responseTime") as Int?

        }
        // enqueue runs the call asynchronously; on Android, Retrofit delivers the callbacks on the
        // main thread, where the dialog below can be shown.
        val storePractice = userService.storePracticeResponse(token, examData)

        storePractice.enqueue(object : Callback<StorePracticeResponse?> {
            override fun onResponse(
                call: Call<StorePracticeResponse?>,
                response: Response<StorePracticeResponse?>,
            ) {
                // Only a response outside the 2xx range shows a dialog; the body of a successful
                // response is not read.
                if (!response.isSuccessful) {
                    utils.singleBtnDialog(
                        "",
                        context,
                        "Problem in account"
                    )
                }
            }

            override fun onFailure(call: Call<StorePracticeResponse?>, t: Throwable) {
                // A failed upload is ignored; the practice continues offline
            }
        })

    }

    companion object {

        /**
         * Puts the question in as a Serializable under QUESTION and the number shown in the header
         * under "no". "last_element" is always false and is not read in this class.
         */
        fun newInstance(
            question: QuestionPractice,
            count: Int,
        ): PracticeQuestionMCQFragment {
            val fragment = PracticeQuestionMCQFragment()
            val args = Bundle()
            args.putSerializable(QUESTION, question)
            args.putInt("no", count)
            args.putBoolean("last_element", false)
            fragment.arguments = args
            return fragment
        }

        /**
         * Bundle key shared by newInstance and onViewCreated, so both must use the same constant.
         */
        private const val QUESTION = "question_key"
    }
}
