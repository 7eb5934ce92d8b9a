/*
 * Displays the right and incorrect counters from Constants as plain numbers.
 */
package com.talnenia.connect.views.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.connect.talnenia.R
import com.talnenia.connect.utils.Constants

/** The practice answers counted so far: right and incorrect. */
class StatsFragment : Fragment() {

    /**
     * attachToRoot is false because the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_stats, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The counters are read once, when the view is created, so answers counted while the
        // screen is open appear only after the view is rebuilt.
        view.findViewById<TextView>(R.id.tvRightCount).text = Constants.RIGHT_COUNT.toString()
        view.findViewById<TextView>(R.id.tvIncorrectCount).text = Constants.INCORRECT_COUNT.toString()
    }
}
