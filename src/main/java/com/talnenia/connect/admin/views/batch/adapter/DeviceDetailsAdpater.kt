/*
 * RecyclerView adapter over a nullable list of devices: each row shows a device name, and its
 * remove button reports the row's position to the listener, which decides what removal means.
 */
package com.talnenia.connect.admin.views.batch.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.admin.utility.EventListeners
import com.talnenia.connect.devicelock.model.RespDeviceDetails

/** A student's devices, each with a remove button that tells the listener its position. */
class DeviceDetailsAdpater(
    private val context: Context,
    private val devices: List<RespDeviceDetails.DeviceDetail?>?,
    private val listener: EventListeners
) : RecyclerView.Adapter<DeviceDetailsAdpater.DeviceVH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        DeviceVH(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))

    /**
     * A null list shows no rows instead of failing.
     */
    override fun getItemCount() = devices?.size ?: 0

    override fun onBindViewHolder(holder: DeviceVH, position: Int) {
        // A null entry or name leaves the row's text empty.
        holder.itemView.findViewById<TextView>(R.id.tvDeviceName).text = devices?.get(position)?.deviceName
        // The position is captured at bind time, so it is the index into devices for that row.
        holder.itemView.findViewById<MaterialButton>(R.id.btnRemoveDevice).setOnClickListener { listener.onClick(position) }
    }

    class DeviceVH(itemView: View) : RecyclerView.ViewHolder(itemView)
}
