/*
 * Bottom sheet that fetches the organisation's batches, lists their names and, on a tap, asks the
 * server to move the student to that batch. Answers come back through its own BatchViewModel: the
 * move's message is shown and closes the sheet, while an error only shows a toast, so another
 * batch can be tried.
 */
package com.talnenia.connect.admin.views.batch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import org.koin.android.ext.android.inject

/** Lists the organisation's batches and moves the student to the one tapped. The student is kept as the arguments. */
class ChangeBatchFragment(studentId: String = "") : BottomSheetDialogFragment() {
    init { arguments = Bundle().apply { putString("studentId", studentId) } }
    /**
     * Read back from the arguments on each use; the !! holds because init always puts the key.
     */
    private val studentId get() = requireArguments().getString("studentId")!!
    private val batchViewModel: BatchViewModel by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_change_batch, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lvBatches = view.findViewById<ListView>(R.id.lvBatches)
        // Null entries are dropped before the list is built, so row positions match indices in
        // batches: for [A, null, B] the rows are A and B, and tapping row 1 moves the student to
        // B.
        batchViewModel.getBatchesInOrganisation().observe(viewLifecycleOwner) { resp ->
            val batches = resp.batches.orEmpty().filterNotNull()
            lvBatches.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, batches.map { it.name })
            lvBatches.setOnItemClickListener { _, _, position, _ ->
                batchViewModel.changeBatch(studentId, batches[position]._id ?: "")
            }
        }
        batchViewModel.changeBatchResponse().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            dismiss()
        }
        batchViewModel.batchError().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
        }
        // The organisation comes from the stored my_organization preference.
        batchViewModel.fetchBatchesInOrganisation(Prefs.getString("my_organization", ""))
    }
}
