/*
 * Shows one row per pending follow request and passes accept taps to the listener by row position.
 * A null request list counts as empty and gives zero rows.
 */
package com.talnenia.connect.views.follow

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.model.follow.RespPending
import com.talnenia.connect.utils.ChapterSelectListner

/** Pending follow requests, each with an accept button that tells the listener its position. */
class MyPendingRequestAdapter(
    private val context: Context,
    private val requests: List<RespPending.Following>?,
    private val listener: ChapterSelectListner
) : RecyclerView.Adapter<MyPendingRequestAdapter.RequestVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RequestVH(LayoutInflater.from(context).inflate(R.layout.item_pending_request, parent, false))

    override fun getItemCount() = requests?.size ?: 0

    override fun onBindViewHolder(holder: RequestVH, position: Int) {
        // Views are looked up on every bind, because the holder keeps no references to them.
        holder.itemView.findViewById<TextView>(R.id.tvRequesterName).text = requests?.get(position)?.name
        // The position is fixed when the row is bound, and it is the index into requests at that
        // moment.
        holder.itemView.findViewById<MaterialButton>(R.id.btnAccept).setOnClickListener { listener.onChapterSelect(position) }
    }

    class RequestVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
