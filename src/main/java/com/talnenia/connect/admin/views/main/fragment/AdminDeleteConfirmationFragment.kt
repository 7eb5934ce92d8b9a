/*
 * Bottom sheet that asks before a batch is removed: confirming calls BatchViewModel.deleteBatch,
 * and on the server's answer it shows the message, closes and tells BatchManageActivity's static
 * eventListenerInterface. Cancelling only closes; an error shows a toast and leaves the sheet open
 * for another try.
 */
package com.talnenia.connect.admin.views.main.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.views.batch.activity.BatchManageActivity
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import org.koin.android.ext.android.inject

/**
 * Asks before the batch is deleted; once the server has deleted it, the batch screen's listener is told.
 * The batch is kept as the arguments and the context is the host's, so a restored sheet has both.
 */
class AdminDeleteConfirmationFragment(batchId: String = "", mContext: Context? = null) : BottomSheetDialogFragment() {
    init { arguments = Bundle().apply { putString("batchId", batchId) } }
    /**
     * The !! holds because init always puts the key.
     */
    private val batchId get() = requireArguments().getString("batchId")!!
    /**
     * This sheet's own view model, so only its delete answer reaches the observers below.
     */
    private val batchViewModel: BatchViewModel by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_delete_confirmation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.btnConfirmDelete).setOnClickListener {
            // Each tap sends a new delete request.
            batchViewModel.deleteBatch(batchId)
        }
        view.findViewById<MaterialButton>(R.id.btnCancelDelete).setOnClickListener { dismiss() }
        batchViewModel.deleteBatchResponse().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            dismiss()
            // The listener is told after dismiss is called, with 0 as the position.
            BatchManageActivity.eventListenerInterface.onClick(0)
        }
        batchViewModel.batchError().observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
        }
    }
}
