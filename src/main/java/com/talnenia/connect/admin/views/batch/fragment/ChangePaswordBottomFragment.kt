/*
 * Bottom sheet that collects a new password and a send-notification flag and passes both to the
 * student profile screen's static studentProfileInterface; it makes no request itself.
 */
package com.talnenia.connect.admin.views.batch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity

/** Takes the student's new password and whether to tell the student, for the profile screen to send. */
class ChangePaswordBottomFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_change_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The text is passed as typed, with no check here, so an empty field gives an empty
        // password.
        view.findViewById<MaterialButton>(R.id.btnChangePassword).setOnClickListener {
            BatchStudentProfileActivity.studentProfileInterface.onChangePassword(
                view.findViewById<EditText>(R.id.etNewPassword).text.toString(),
                view.findViewById<CheckBox>(R.id.cbSendNotification).isChecked
            )
            // Closes right after handing off, without waiting for any result.
            dismiss()
        }
    }
}
