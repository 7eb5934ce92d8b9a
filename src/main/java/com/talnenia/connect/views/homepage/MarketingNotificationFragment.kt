/*
 * Shows a bottom sheet whose icon and texts depend on the MarketingType in its arguments. Its
 * button opens a marketplace screen through ModuleNavigationHelper. The init block stores the
 * constructor bundle as the arguments, and the mContext and bundle getters read the host context
 * and those arguments on each access. Both are therefore valid only while the fragment is
 * attached. onViewCreated fills in one of three sets of texts, then sets the action button to
 * launch a webinar screen or a general details screen with the same bundle and finish the host
 * activity.
 */
package com.talnenia.connect.views.homepage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.talnenia.connect.utils.featuremodule.ModuleNavigationHelper

/**
 * Bottom sheet for marketing pushes. The bundle sets the type and texts, and it is passed on
 * unchanged to the marketplace screen that gets launched. It is kept as the arguments and the
 * context is the host's, so a sheet restored after a recreation has both.
 */
class MarketingNotificationFragment(mContext: Context? = null, bundle: Bundle? = null) :
    BottomSheetDialogFragment() {
    /**
     * A null bundle leaves the arguments unset, and the first read of bundle then throws from
     * requireArguments, so a bundle must be given for the sheet to show.
     */
    init { bundle?.let { arguments = it } }
    /**
     * These are getters, not stored fields, so each read asks the fragment for its current host
     * and arguments.
     */
    private val mContext get() = requireContext()
    private val bundle get() = requireArguments()
    /**
     * The module name handed to ModuleNavigationHelper for both target screens.
     */
    private val marketPlaceModule = "marketPlace"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ThemeOverlay_Demo_BottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottomsheet_marketing_notification,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing MarketingType counts as BROADCAST. Any value other than the three handled
        // below matches no branch, so the views keep the layout's own text and image while the
        // button still works.
        val marketingType = bundle.getString("MarketingType", "BROADCAST")
        when (marketingType) {
            "BROADCAST" -> {
                view.findViewById<ImageView>(R.id.ivType)
                    .setImageResource(R.drawable.ic_megaphone_announcement)
                view.findViewById<TextView>(R.id.tvType).text =
                    "Your tutor just broadcasted a new course!"
                // The title and text keys override the defaults for each type; for example, a GIFT
                // push with only a title shows that title and the default subtitle.
                view.findViewById<TextView>(R.id.tvTitle).text = bundle.getString(
                    "title",
                    "A new course has been broadcasted by your tutor!"
                )
                view.findViewById<TextView>(R.id.tvSubtitle).text = bundle.getString(
                    "text",
                    "Click this button to view and purchase the courses"
                )
            }
            "DISCOUNT" -> {
                view.findViewById<ImageView>(R.id.ivType)
                    .setImageResource(R.drawable.ic_book_stack)

                view.findViewById<TextView>(R.id.tvType).text =
                    "You have received a special Discount on the Course!"
                view.findViewById<TextView>(R.id.tvTitle).text = bundle.getString(
                    "title",
                    "Your tutor has given you a special discount on the course"
                )
                view.findViewById<TextView>(R.id.tvSubtitle).text = bundle.getString(
                    "text",
                    "Click this button to view and purchase the courses"
                )
            }
            "GIFT" -> {
                view.findViewById<ImageView>(R.id.ivType)
                    .setImageResource(R.drawable.ic_book_gift)

                view.findViewById<TextView>(R.id.tvType).text = "You have received a new gift!"
                view.findViewById<TextView>(R.id.tvTitle).text = bundle.getString(
                    "title",
                    "Your tutor has gifted you a free course!"
                )
                view.findViewById<TextView>(R.id.tvSubtitle).text = bundle.getString(
                    "text",
                    "Click this button to view and purchase the courses"
                )
                // Only GIFT changes the button label; the other types keep the label from the
                // layout.
                view.findViewById<MaterialButton>(R.id.btnCheck).text =
                    "Claim Now!"
            }
        }
        view.findViewById<MaterialButton>(R.id.btnCheck).setOnClickListener {
            // Only the exact value webinar opens WebinarDetailsActivity. A missing PACKAGE_TYPE
            // defaults to online_course and, like any other value, opens
            // PrivateStoreDetailsActivity.
            if (bundle.getString("PACKAGE_TYPE", "online_course") != "webinar") {
                // The target activity is named by a class-name string and not by a class
                // reference, and it is launched in the marketPlace module.
                ModuleNavigationHelper.installAndLaunchModule(
                    mContext,
                    marketPlaceModule,
                    "com.talnenia.marketplace.ui.privatestore.view.PrivateStoreDetailsActivity",
                    bundle
                )
                // The host activity is finished right after the launch call, which also takes this
                // sheet down with it.
                requireActivity().finish()
            } else {
                ModuleNavigationHelper.installAndLaunchModule(
                    mContext,
                    marketPlaceModule,
                    "com.talnenia.marketplace.ui.privatestore.view.WebinarDetailsActivity",
                    bundle
                )
                requireActivity().finish()
            }
        }
        // Closing only dismisses the sheet and leaves the host activity running, unlike the action
        // button.
        view.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener { dismiss() }
    }
}
