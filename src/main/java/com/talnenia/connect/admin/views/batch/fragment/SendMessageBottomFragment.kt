/*
 * Bottom sheet with one text field whose send button hands the text to the profile screen's static
 * studentProfileInterface, choosing between a notification and an SMS by first; it sends nothing
 * itself and closes after the hand-off.
 */
package com.talnenia.connect.admin.views.batch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity

/**
 * Takes a text for the profile screen to send: first 0, an SMS to fetchedNumber; first 1, a notification to the student.
 * Both are kept as the arguments, so a sheet restored after a recreation has them.
 */
class SendMessageBottomFragment(fetchedNumber: String = "", first: Int = 0) : BottomSheetDialogFragment() {
    init { arguments = Bundle().apply { putString("fetchedNumber", fetchedNumber); putInt("first", first) } }
    /**
     * The !! holds because init always puts both keys.
     */
    private val fetchedNumber get() = requireArguments().getString("fetchedNumber")!!
    private val first get() = requireArguments().getInt("first")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottomsheet_send_message, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.btnSendMessage).setOnClickListener {
            val message = view.findViewById<EditText>(R.id.etMessage).text.toString()
            // Only 1 chooses the notification; any other value, such as the default 0 or a 2, goes
            // to the SMS path with the stored number.
            if (first == 1) {
                BatchStudentProfileActivity.studentProfileInterface.onNotifyStudent(message)
            } else {
                BatchStudentProfileActivity.studentProfileInterface.onMessageSend(message, fetchedNumber)
            }
            // Closes without waiting for the send to finish.
            dismiss()
        }
    }
}
