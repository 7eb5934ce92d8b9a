/*
 * Shows the students of a batch in a RecyclerView, each row with the student's name, a colored
 * initials badge and a button that opens a screen chosen by the adapter's type. The adapter
 * inflates item_student rows, and each holder binds one user by its position. The button reads
 * type when it is clicked: "batch" opens the student profile with id, name, phone, batch id and
 * the whole user, while "fees" opens the installment screen with only the id and batch id.
 */
package com.talnenia.connect.admin.views.batch.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.connect.talnenia.R
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.model.batch.RespStudentsInBatch
import com.talnenia.connect.admin.views.batch.activity.BatchStudentProfileActivity
import com.talnenia.connect.admin.views.fees.activity.InstallmentActivity
import com.talnenia.connect.utils.TextUtils

/**
 * Only "batch" and "fees" are handled, so any other type leaves the view button doing nothing.
 */
class StudentsAdapter(private val studentsList: List<RespStudentsInBatch.User>, private val context: Context, val batchId: String, val type: String): RecyclerView.Adapter<StudentsAdapter.StudentVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentVH {
        return StudentVH(LayoutInflater.from(context).inflate(R.layout.item_student, parent, false))
    }

    override fun onBindViewHolder(holder: StudentVH, position: Int) {
        holder.bindData(studentsList[position], position)
    }

    override fun getItemCount(): Int {
        return studentsList.size
    }

    inner class StudentVH(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Both lists are indexed together by position % 4, so index i pairs a background with its
         * letter color; position 5 gives index 1, the blue background with "#1C3385".
         */
        private val bgColors = listOf(R.drawable.admin_red_circle_bg, R.drawable.admin_blue_circle_bg, R.drawable.admin_green_circle_bg, R.drawable.admin_yellow_circle_bg)
        private val letterColors = listOf("#991938", "#1C3385", "#084307", "#875100")
        fun bindData(user: RespStudentsInBatch.User, position: Int) {
            with(itemView) {
                findViewById<TextView>(R.id.tvStudentTitle).text = user.users?.name
                findViewById<TextView>(R.id.tvStudentLetter).setTextColor(Color.parseColor(letterColors[position % 4]))
                findViewById<TextView>(R.id.tvStudentLetter).background = resources.getDrawable(bgColors[position % 4])
                // A missing user or name passes an empty string to getInitials, while the title
                // above just shows no text.
                findViewById<TextView>(R.id.tvStudentLetter).text = TextUtils.getInitials(user.users?.name ?: "")

                findViewById<MaterialButton>(R.id.btnViewStudent).setOnClickListener {
                    when(type) {
                        "batch" -> {
                            val intent = Intent(context, BatchStudentProfileActivity::class.java)
                            intent.putExtra("student_id", user.users?._id)
                            intent.putExtra("student_name", user.users?.name)
                            intent.putExtra("student_phone", user.users?.phone)
                            intent.putExtra("batchID", batchId)
                            // The whole user can be put into the intent only because User is
                            // Parcelable or Serializable.
                            intent.putExtra("user", user)
                            context.startActivity(intent)
                        }
                        "fees" -> {
                            val intent = Intent(context, InstallmentActivity::class.java)
                            intent.putExtra("student_id", user.users?._id)
                            intent.putExtra("batchID", batchId)
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }
}
