/*
 * Robolectric tests for the pending follow-request screen, the e-mail verification dialog, the
 * marketing notification sheet and the profile view. Each test queues canned server replies with
 * answer and drives the screen by clicks. It then checks what was sent (body, auth header, query)
 * and what the screen shows, toasts or starts. The dialog and sheet are checked through
 * shownAfterRotation, so every assertion runs on the fragment that the fragment manager rebuilt
 * after the activity was recreated, not on the instance the test built.
 */
package com.talnenia.connect.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.talnenia.connect.AppTest
import com.talnenia.connect.utils.Constants
import com.talnenia.connect.views.follow.FindFollowers
import com.talnenia.connect.views.follow.MyPendingRequestActivity
import com.talnenia.connect.views.homepage.EmailVerificationAlertDialog
import com.talnenia.connect.views.homepage.MarketingNotificationFragment
import com.talnenia.connect.views.homepage.ProfileViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeAndFollowTest : AppTest() {
    /** Shows the sheet, then rebuilds the screen as a rotation does and gives the new one. */
    private fun shownAfterRotation(tag: String, sheet: (AppCompatActivity) -> DialogFragment): AppCompatActivity {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        sheet(controller.get()).show(controller.get().supportFragmentManager, tag)
        // Lets the show transaction commit, so the fragment is part of the state saved on
        // recreate.
        idle()
        // The returned activity is the rebuilt one; the instance the sheet was first shown on is
        // destroyed.
        return controller.recreate().get()
    }

    @Test fun pendingRequestsAcceptReloadsAndButtons() {
        answer("follow/pending", """{"following":[{"id":"f1","name":"Sunrise Academy"},{"id":"f2","name":"Meera Iyer"}]}""")
        answer("follow/accept", """{"message":"Request accepted"}""")
        val activity = Robolectric.buildActivity(MyPendingRequestActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvPendingList)
        waitFor { list.adapter?.itemCount == 2 }
        // The orgId org1 and the Bearer token tk are not set in this test, so they come from the
        // shared AppTest setup.
        assertEquals("""{"orgId":"org1"}""", last("follow/pending").body)
        assertEquals("Bearer tk", last("follow/pending").auth)
        assertEquals("Sunrise Academy", text(row(list, 0), R.id.tvRequesterName))
        // Re-answers before accepting, so the reload that follows accept returns only f2.
        answer("follow/pending", """{"following":[{"id":"f2","name":"Meera Iyer"}]}""")
        row(list, 0).findViewById<View>(R.id.btnAccept).performClick()
        waitFor { list.adapter?.itemCount == 1 }
        assertEquals("""{"followRequestId":"f1"}""", last("follow/accept").body)
        assertEquals("Request Accepted", text(activity.window.decorView, com.google.android.material.R.id.snackbar_text))

        activity.findViewById<View>(R.id.btInvite).performClick()
        // Invite starts a chooser whose EXTRA_INTENT carries the share intent with the
        // recommendation text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Let me recommend you this application"))
        activity.findViewById<View>(R.id.btFollow).performClick()
        assertEquals(FindFollowers::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.btToolbarBack).performClick()
        assertTrue(activity.isFinishing)
    }

    /**
     * An empty following array must show the no-request panel and hide the list.
     */
    @Test fun noPendingRequestShowsThePanel() {
        answer("follow/pending", """{"following":[]}""")
        val screen = Robolectric.buildActivity(MyPendingRequestActivity::class.java).setup().get().window.decorView
        waitFor { shown(screen, R.id.no_frnd_request) }
        assertFalse(shown(screen, R.id.rvPendingList))
    }

    /**
     * Resend sends user_id as a query parameter and toasts the server's message. A 404 reply
     * toasts a fixed error instead, and close dismisses the dialog.
     */
    @Test fun resendVerificationEmailToastsTheAnswer() {
        prefs("user_id" to "u1")
        answer("user/resend-email-otp", """{"message":"Verification e-mail sent to admin@example.com"}""")
        val activity = shownAfterRotation("email") { EmailVerificationAlertDialog(it) }
        // Looked up by tag because the rebuilt activity holds a new dialog instance.
        val dialog = activity.supportFragmentManager.findFragmentByTag("email") as EmailVerificationAlertDialog
        dialog.requireView().findViewById<View>(R.id.tvResendEmail).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Verification e-mail sent to admin@example.com" }
        assertEquals("user_id=u1", last("user/resend-email-otp").query)
        answer("user/resend-email-otp", "{}", 404)
        dialog.requireView().findViewById<View>(R.id.tvResendEmail).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Error sending OTP" }
        dialog.requireView().findViewById<View>(R.id.imgClose).performClick()
        idle()
        // A null dialog counts as not showing.
        assertFalse(dialog.dialog?.isShowing ?: false)
    }

    /**
     * Each case pairs a MarketingType with the icon and heading it must show. GIFT also gets
     * PACKAGE_TYPE webinar and must show Claim Now! and start the webinar details screen. The
     * others show Check Now and start the private store details screen. In every case the title is
     * passed on as an extra and the host activity finishes.
     */
    @Test fun marketingSheetShowsItsTypeAndLaunchesTheMarketplace() {
        val cases = listOf(
            Triple("BROADCAST", R.drawable.ic_megaphone_announcement, "Your tutor just broadcasted a new course!"),
            Triple("DISCOUNT", R.drawable.ic_book_stack, "You have received a special Discount on the Course!"),
            Triple("GIFT", R.drawable.ic_book_gift, "You have received a new gift!"))
        cases.forEach { (type, icon, heading) ->
            val bundle = Bundle().apply { putString("MarketingType", type); putString("title", "Summer offer") }
            if (type == "GIFT") bundle.putString("PACKAGE_TYPE", "webinar")
            val activity = shownAfterRotation("marketing") { MarketingNotificationFragment(it, bundle) }
            val sheet = activity.supportFragmentManager.findFragmentByTag("marketing")!!.requireView()
            assertEquals(icon, shadowOf(sheet.findViewById<ImageView>(R.id.ivType).drawable).createdFromResId)
            assertEquals(heading, text(sheet, R.id.tvType))
            assertEquals("Summer offer", text(sheet, R.id.tvTitle))
            assertEquals("Click this button to view and purchase the courses", text(sheet, R.id.tvSubtitle))
            assertEquals(if (type == "GIFT") "Claim Now!" else "Check Now", text(sheet, R.id.btnCheck))
            sheet.findViewById<View>(R.id.btnCheck).performClick()
            val started = shadowOf(activity).nextStartedActivity
            val screen = if (type == "GIFT") "WebinarDetailsActivity" else "PrivateStoreDetailsActivity"
            assertEquals("com.talnenia.marketplace.ui.privatestore.view.$screen", started.component!!.className)
            assertEquals("Summer offer", started.getStringExtra("title"))
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * The counters are static, so setting them here also changes the values later tests start
     * from. The practice tests cope with this by comparing against the value saved at their start.
     * recreate checks that rebuilding leaves exactly one fragment, not a second copy added on top
     * of the restored one.
     */
    @Test fun profileViewShowsThePracticeCounts() {
        Constants.RIGHT_COUNT = 7
        Constants.INCORRECT_COUNT = 2
        val activity = Robolectric.buildActivity(ProfileViewActivity::class.java).setup().recreate().get()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        val screen = activity.window.decorView
        assertEquals("Profile", text(screen, R.id.tvAdminToolbarHeading))
        assertEquals("7", text(screen, R.id.tvRightCount))
        assertEquals("2", text(screen, R.id.tvIncorrectCount))
        screen.findViewById<View>(R.id.button_back_toolbar).performClick()
        assertTrue(activity.isFinishing)
    }
}
