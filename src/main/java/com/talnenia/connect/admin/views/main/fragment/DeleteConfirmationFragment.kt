/*
 * Bottom sheet with confirm and cancel buttons that, for type 3, passes the confirmation to the
 * profile screen's static studentProfileInterface.onDeleteStudent; it deletes nothing itself.
 */
package com.talnenia.connect.admin.views.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity

/**
 * Asks before something is deleted; type says what: 3, the student of the open profile. It is kept
 * as the arguments, so a sheet restored after a recreation has it.
 */
class DeleteConfirmationFragment(type: Int = 0) : BottomSheetDialogFragment() {
    init { arguments = Bundle().apply { putInt("type", type) } }
    /**
     * Read from the arguments on each use; init always sets the key.
     */
    private val type get() = requireArguments().getInt("type")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_delete_confirmation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.btnConfirmDelete).setOnClickListener {
            // Any other type, including the default 0, only closes the sheet on confirm.
            if (type == 3) BatchStudentProfileActivity.studentProfileInterface.onDeleteStudent()
            dismiss()
        }
        // Cancel closes without telling anyone.
        view.findViewById<MaterialButton>(R.id.btnCancelDelete).setOnClickListener { dismiss() }
    }
}
