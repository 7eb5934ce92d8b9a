package com.talnenia.connect.views.homepage

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.connect.talnenia.R
import com.talnenia.connect.views.stats.StatsFragment

class ProfileViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_view)
        // Heading and back button belong to the included toolbar, so they are looked up inside
        // that view.
        findViewById<View>(R.id.toolbar_viewProfile).findViewById<TextView>(R.id.tvAdminToolbarHeading).text =
            "Profile"
        findViewById<View>(R.id.toolbar_viewProfile).findViewById<ImageView>(R.id.button_back_toolbar)
            .setOnClickListener { onBackPressed() }
        val statsFragment = StatsFragment()
        // StatsFragment fills the profile frame; this activity adds no other content of its own.
        // After a recreation the fragment manager has already restored it.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction().add(R.id.FramefragmentProfile, statsFragment)
                .commit()
    }
}
