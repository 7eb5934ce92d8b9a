/*
 * Drives the screen for managing one batch: it reads the batch, its id and a deleted flag from the
 * launching intent, wires the toolbar and option icons that open related screens for that batch
 * id, and lists the batch's active students and linked courses. Data flows one way: onResume asks
 * BatchViewModel to fetch students and organisation courses, and the observers registered in
 * onCreate filter those responses into studentsList and the course row before setupRV builds a
 * fresh adapter. Typing in the search box filters studentsList in memory and hides the header
 * parts, and clearing it restores them, including the course row's saved visibility. When the edit
 * screen returns OK, the batch is replaced and the UI and courses are rebuilt.
 */
package com.talnenia.connect.admin.views.batch.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.connect.talnenia.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.model.batch.ReqRestoreBatch
import com.talnenia.connect.admin.model.batch.ReqStudentsInBatch
import com.talnenia.connect.admin.model.batch.RespBatchesInOrganisation
import com.talnenia.connect.admin.model.batch.RespStudentsInBatch
import com.talnenia.connect.admin.model.enquiry.CourseOfferedItem
import com.talnenia.connect.admin.model.enquiry.ReqFetchOrgCourses
import com.talnenia.connect.admin.utility.EventListeners
import com.talnenia.connect.admin.views.assignment.activity.AssignmentActivity
import com.talnenia.connect.admin.views.batch.adapter.StudentsAdapter
import com.talnenia.connect.admin.views.batch.fragment.CourseBottomFragment
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import com.talnenia.connect.admin.views.fees.activity.CreateBatchInstallmentActivity
import com.talnenia.connect.admin.views.main.fragment.AdminDeleteConfirmationFragment
import com.talnenia.connect.utils.Utils

import java.util.Locale

import org.koin.android.ext.android.inject

/**
 * Holds the batch state in plain fields rather than saved instance state, so the intent extras and
 * the onResume fetches rebuild everything.
 */
class BatchManageActivity : AppCompatActivity() {

    /**
     * Chooses in setupUI whether the archive icon restores the batch or asks to delete it.
     */
    private var isDeleted = false
    /**
     * False means the bottom options are hidden; the expand button flips it after changing the
     * layout.
     */
    private var isExpanded = false
    /**
     * Stays empty if the intent has no "batchID" extra; every sub-screen and request below uses
     * this value as given.
     */
    private var batchId = ""
    private var currentBatch: RespBatchesInOrganisation.Batche? = null
    /**
     * Read once when the activity is constructed and compared with each student's organisation
     * entries.
     */
    private val orgID = Prefs.getString("my_organization", "")
    /**
     * Holds only students whose entry for orgID is active and not self-registered; it is cleared
     * and refilled on every students response.
     */
    private var studentsList : ArrayList<RespStudentsInBatch.User> = ArrayList()
    /**
     * Rebuilt on every search keystroke; while the search is blank it is the same list object as
     * studentsList.
     */
    private var filteredList : ArrayList<RespStudentsInBatch.User> = ArrayList()
    /**
     * Cleared only when a response has courses, so an empty response leaves the previous courses
     * in place.
     */
    private val courseList : ArrayList<CourseOfferedItem> = ArrayList()
    // The course row's visibility as the course observer last left it; clearing the search puts it back.
    private var batchContainerVisibility = GONE
    /**
     * Koin resolves the view model lazily on first use, which happens in onCreate after
     * setContentView.
     */
    private val batchViewModel: BatchViewModel by inject()
    private val utils : Utils by inject()

    companion object {
        // Request code for the edit screen, matched in onActivityResult.
        val EDIT_BATCH_CODE = 1020

        // Assigned only when the delete icon is tapped, so, as a lateinit, it throws
        // UninitializedPropertyAccessException if it is read before that.
        lateinit var eventListenerInterface: EventListeners
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_batch_manage)
        // Defaults to false, so a batch is treated as live unless the caller says otherwise.
        isDeleted = intent.getBooleanExtra("is_deleted", false)
        intent.getStringExtra("batchID")?.let { batchId = it }
        intent.getParcelableExtra<RespBatchesInOrganisation.Batche>("current_batch")?.let {
            currentBatch = it
        }
        // Runs after the extras are read, because the title and edit intent use currentBatch.
        setupUI()
        setupSearch()
        // The progress bar and the list are shown in opposite states while loading.
        batchViewModel.batchLoader().observe(this) {
            findViewById<ProgressBar>(R.id.pbStudents).visibility = if (it) VISIBLE else GONE
            findViewById<RecyclerView>(R.id.rvStudents).visibility = if (it) GONE else VISIBLE
        }
        // Shows the empty-state block without hiding the list.
        batchViewModel.batchError().observe(this) {
            findViewById<LinearLayout>(R.id.llNoItemError).visibility = VISIBLE
        }
        // The response is ignored when users is null, so the label and list keep their last state.
        batchViewModel.getStudentsInBatch().observe(this) {
            it?.users?.let { users ->
                studentsList.clear()
                if (users.isNotEmpty()) {
                    users.forEach { studentObj->
                        studentObj?.let {
                            var isActive = false
                            // the last entry for this organisation decides whether the student is listed
                            studentObj.users?.organisations!!.forEach {
                                if (it?.orgId == orgID)
                                    // A self-registered student counts as inactive even when
                                    // active is true.
                                    isActive = it?.active!! && !it?.isSelfRegistered!!
                            }
                            if (isActive)
                                studentsList.add(studentObj)
                        }
                    }
                }
                // The count reflects only the filtered students, not every user in the response.
                findViewById<TextView>(R.id.tvStudentListLabel).text = "Students List (${studentsList.size})"
                // An empty result shows the error block directly; otherwise setupRV decides the
                // same visibilities.
                if(studentsList.size == 0){
                    findViewById<RecyclerView>(R.id.rvStudents).visibility = GONE
                    findViewById<LinearLayout>(R.id.llNoItemError).visibility = VISIBLE
                }
                else
                    setupRV(studentsList)
            }
        }
        // Fills the course row from the organisation's course catalogue, keeping only courses
        // whose _id appears in currentBatch.courseOffered.
        batchViewModel.getLinkedCoursesInOrganisation().observe(this) {
            it?.let {
                if(it.courseOffered!!.isNotEmpty()){
                    courseList.clear()
                    it.courseOffered.forEach{ item ->
                        item?.let{ courseList.add(it) }
                    }
                }

                // Rebuilt on each response; the bottom sheet keeps the list it was given.
                var linkedCourses: ArrayList<CourseOfferedItem> = ArrayList()
                currentBatch?.let {
                    // When the batch has no linked course ids, the row's visibility is left as it
                    // was.
                    if (it.courseOffered!!.isNotEmpty()){
                         courseList.forEach{ course ->
                             if(currentBatch?.courseOffered!!.contains(course._id)){
                                 linkedCourses.add(course)
                             }
                         }
                        if(linkedCourses.isEmpty()) findViewById<LinearLayout>(R.id.llBatchContainer).visibility = GONE
                        else if(linkedCourses.size == 1){
                            findViewById<LinearLayout>(R.id.llBatchContainer).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvBatchOne).text = linkedCourses[0].name
                            findViewById<LinearLayout>(R.id.llBatchOne).visibility = VISIBLE
                            findViewById<LinearLayout>(R.id.llBatchTwo).visibility = GONE
                            findViewById<TextView>(R.id.tvMore).visibility = GONE
                        }
                        else if(linkedCourses.size == 2){
                            findViewById<LinearLayout>(R.id.llBatchContainer).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvBatchOne).text = linkedCourses[0].name
                            findViewById<LinearLayout>(R.id.llBatchOne).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvBatchTwo).text = linkedCourses[1].name
                            findViewById<LinearLayout>(R.id.llBatchTwo).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvMore).visibility = GONE
                        }
                        else if(linkedCourses.size > 2){
                            findViewById<LinearLayout>(R.id.llBatchContainer).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvBatchOne).text = linkedCourses[0].name
                            findViewById<LinearLayout>(R.id.llBatchOne).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvBatchTwo).text = linkedCourses[1].name
                            findViewById<LinearLayout>(R.id.llBatchTwo).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvMore).text = "${linkedCourses.size-2} More"
                            findViewById<TextView>(R.id.tvMore).visibility = VISIBLE
                            findViewById<TextView>(R.id.tvMore).setOnClickListener {
                                // The bottom sheet receives the full linked list, including the
                                // two already shown.
                                CourseBottomFragment(currentBatch?.name, linkedCourses, this).show(supportFragmentManager, "Course List")
                            }
                        }
                    }
                }
                // Saved so that clearing the search restores the row as this observer left it,
                // rather than forcing it visible.
                batchContainerVisibility = findViewById<LinearLayout>(R.id.llBatchContainer).visibility
            }
        }

        // A restore response shows the server message and then leaves the screen.
        batchViewModel.restoreBatchResponse().observe(this) {
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            super.onBackPressed()
        }
    }

    /**
     * Called from onCreate and again after a successful edit. Each setOnClickListener call
     * replaces the earlier listener, so rerunning rebinds the listeners with the current batchId
     * and currentBatch.
     */
    private fun setupUI() {
        findViewById<View>(R.id.admin_toolbar).findViewById<TextView>(R.id.tvAdminToolbarHeading)
            .text = getString(R.string.manage_batch)
        findViewById<View>(R.id.admin_toolbar).findViewById<TextView>(R.id.tvAdminToolbarHeading)
            .setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
        findViewById<LinearLayout>(R.id.llBack).setOnClickListener {
            super.onBackPressed()
        }
        findViewById<View>(R.id.admin_toolbar).findViewById<ImageView>(R.id.imgDelete).visibility =
            GONE
        findViewById<View>(R.id.admin_toolbar).findViewById<ImageView>(R.id.imgEdit).visibility =
            VISIBLE
        findViewById<View>(R.id.admin_toolbar).findViewById<ImageView>(R.id.imgEdit)
            .setOnClickListener {
                // The edit screen gets the current batch and edit mode, and its result comes back
                // under EDIT_BATCH_CODE.
                val intent = Intent(this, BatchCreateActivity::class.java).apply {
                    putExtra("current_batch", currentBatch)
                    putExtra("mode", "edit")
                }
                startActivityForResult(intent, EDIT_BATCH_CODE)
            }
        findViewById<TextView>(R.id.tvBatchTitle).text = currentBatch?.name
        // The label text flips before isExpanded, so each branch reads the state from before the
        // tap.
        findViewById<MaterialButton>(R.id.btnExpandOptions).setOnClickListener {
            if (isExpanded) {
                findViewById<ConstraintLayout>(R.id.clOptionsContainerBottom).visibility = GONE
                findViewById<MaterialButton>(R.id.btnExpandOptions).text =
                    getString(R.string.see_more)
            } else {
                findViewById<ConstraintLayout>(R.id.clOptionsContainerBottom).visibility = VISIBLE
                findViewById<MaterialButton>(R.id.btnExpandOptions).text =
                    getString(R.string.see_less)
            }
            isExpanded = !isExpanded
        }
        findViewById<ImageView>(R.id.ivAnnounce).setOnClickListener {
            val intent = Intent(this, BatchAnnouncementActivity::class.java)
            intent.putExtra("batchID", batchId)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivFees).setOnClickListener {
            val intent = Intent(this, CreateBatchInstallmentActivity::class.java)
            intent.putExtra("batchID", batchId)
            startActivity(intent)
        }
        findViewById<MaterialCardView>(R.id.cardView).setOnClickListener {
            val intent = Intent(this, BatchAddStudentsActivity::class.java)
            intent.putExtra("batchID", batchId)
            intent.putExtra("course_batch_name", currentBatch?.name)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivDuplicateBatch).setOnClickListener {
            val intent = Intent(this, BatchDuplicateActivity::class.java)
            intent.putExtra("batchID", batchId)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.ivPendingRequests).setOnClickListener {
            val intent = Intent(this, PendingStudentsActivity::class.java)
            intent.putExtra("batchID", batchId)
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.imgActiveDevice).setOnClickListener {
            val intent = Intent(this, ActiveDevicesActivity::class.java)
            intent.putExtra("batchID", batchId)
            startActivity(intent)
        }
        // A deleted batch gets a restore icon and label, and tapping it calls the restore request
        // directly with no confirmation.
        if(isDeleted){
            findViewById<ImageView>(R.id.ivArchiveBatch).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_restore))
            findViewById<TextView>(R.id.textView11).text = getString(R.string.restore_batch)
            findViewById<ImageView>(R.id.ivArchiveBatch).setOnClickListener {
                callRestoreBatchAPI()
            }
        }
        else{
            findViewById<ImageView>(R.id.ivArchiveBatch).setOnClickListener {
                // The confirmation dialog receives the batch id and this activity, and the shared
                // listener is set right after show.
                val deleteFragment = AdminDeleteConfirmationFragment(batchId,this)
                deleteFragment.show(supportFragmentManager, "Delete Batch")
                eventListenerInterface = DeleteBatchEventListener(this)
            }
        }
        findViewById<ImageView>(R.id.ivHomework).setOnClickListener {
            val intent = Intent(this, AssignmentActivity::class.java)
            intent.putExtra("batchID", batchId)
            intent.putExtra("batch_flag", true)
            startActivity(intent)
        }
    }

    private fun callFetchStudentsAPI() {
        val reqStudentsInBatch = ReqStudentsInBatch(batchId)
        batchViewModel.fetchStudentsInBatch(reqStudentsInBatch)
    }

    private fun callRestoreBatchAPI() {
        // The restore request takes a list, here holding only this batch's id.
        val reqRestoreBatch = ReqRestoreBatch(listOf(batchId))
        batchViewModel.restoreBatch(reqRestoreBatch)
    }

    private fun callLinkedCoursesAPI(){
        // Reads the organisation preference again rather than using orgID.
        val reqFetchOrgCourses = ReqFetchOrgCourses(Prefs.getString("my_organization", ""))
        batchViewModel.fetchLinkedCoursesInOrg(reqFetchOrgCourses)
    }

    private fun setupSearch(){
        findViewById<TextInputEditText>(R.id.etSearchStudents).setOnEditorActionListener(object:
            TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action is consumed; for it the keyboard is toggled, and
                // every other action returns false so default handling continues.
                return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    true
                }else{
                    false
                }
            }
        })

        findViewById<TextInputEditText>(R.id.etSearchStudents).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke starts from a new list, so results never pile up across edits.
                filteredList = ArrayList()
                if(s.isNullOrBlank()){
                    findViewById<TextView>(R.id.tvBatchTitle).visibility = VISIBLE
                    findViewById<MaterialCardView>(R.id.cardView).visibility = VISIBLE
                    findViewById<ConstraintLayout>(R.id.clOptionsContainer).visibility = VISIBLE
                    findViewById<MaterialButton>(R.id.btnExpandOptions).visibility = VISIBLE
                    // Restores the course row to the visibility computed by the course observer.
                    findViewById<LinearLayout>(R.id.llBatchContainer).visibility = batchContainerVisibility
                    // Reuses the full list, so the adapter shows every active student again.
                    filteredList = studentsList
                    setupRV(filteredList)
                }
                else{
                    findViewById<TextView>(R.id.tvBatchTitle).visibility = GONE
                    findViewById<MaterialCardView>(R.id.cardView).visibility = GONE
                    findViewById<ConstraintLayout>(R.id.clOptionsContainer).visibility = GONE
                    findViewById<MaterialButton>(R.id.btnExpandOptions).visibility = GONE
                    findViewById<LinearLayout>(R.id.llBatchContainer).visibility = GONE
                    studentsList.forEach {
                        // Case-insensitive substring match on the name using Locale.ROOT. For
                        // example, "ann" matches "Joanna". The !! throws if a student's name is
                        // null.
                        if (it.users?.name!!.lowercase(Locale.ROOT).contains(s.toString().lowercase(Locale.ROOT))){
                            filteredList.add(it)
                        }
                    }
                    setupRV(filteredList)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Builds a new StudentsAdapter on every call instead of updating the current one, and toggles
     * the empty state against the list.
     */
    private fun setupRV(list: List<RespStudentsInBatch.User>){
        if(list.isEmpty()) {
            findViewById<LinearLayout>(R.id.llNoItemError).visibility = VISIBLE
            findViewById<RecyclerView>(R.id.rvStudents).visibility = GONE
        }
        else {
            val studentsAdapter = StudentsAdapter(list, this, batchId, "batch")
            findViewById<RecyclerView>(R.id.rvStudents).adapter = studentsAdapter
            findViewById<RecyclerView>(R.id.rvStudents).visibility = VISIBLE
            findViewById<LinearLayout>(R.id.llNoItemError).visibility = GONE
        }
    }

    /**
     * Only an OK result from the edit screen is handled; other results change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == EDIT_BATCH_CODE && resultCode == RESULT_OK){
            currentBatch = data?.getParcelableExtra("current_batch")
            // If the extra is absent, toString() on the null result gives the text "null" as the
            // batch id.
            batchId = data?.getStringExtra("batchID").toString()
            setupUI()
            // Students are not fetched here, since onResume runs after this callback and fetches
            // both students and courses.
            callLinkedCoursesAPI()
        }
    }

    /**
     * Fetching on every resume refreshes the lists after returning from the add-students,
     * pending-requests and other sub-screens.
     */
    override fun onResume() {
        super.onResume()
        callFetchStudentsAPI()
        callLinkedCoursesAPI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view model's work when the activity is destroyed.
        batchViewModel.disposeElements()
    }
}
