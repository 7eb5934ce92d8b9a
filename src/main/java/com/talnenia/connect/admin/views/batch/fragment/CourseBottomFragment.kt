/*
 * Bottom sheet that shows a batch name as a title and a plain list of course names. Only the names
 * from the CourseOfferedItem list are kept, and nothing is fetched here; the caller supplies
 * everything.
 */
package com.talnenia.connect.admin.views.batch.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.talnenia.connect.admin.model.enquiry.CourseOfferedItem

/** Lists every course linked to the batch. The names are kept as the arguments, so a restored sheet has them. */
class CourseBottomFragment(batchName: String? = null, courses: List<CourseOfferedItem> = emptyList(), mContext: Context? = null) :
    BottomSheetDialogFragment() {
    /**
     * A course with a null name is stored as a null entry in the list.
     */
    init { arguments = Bundle().apply { putString("batchName", batchName); putStringArrayList("courses", ArrayList(courses.map { it.name })) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_course_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null batchName leaves the title empty.
        view.findViewById<TextView>(R.id.tvCourseBatchName).text = requireArguments().getString("batchName")
        // The !! holds because init always stores the list, empty when none were given.
        view.findViewById<ListView>(R.id.lvCourses).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, requireArguments().getStringArrayList("courses")!!)
    }
}
