/*
 * Loads a pending list from the server for the organization saved in preferences, shows it in a
 * RecyclerView, and lets each row be accepted. onCreate sets up the toolbar and the follow and
 * invite buttons, then starts callPendingRequestApi. On a 200 reply it switches between the
 * empty-state layout and the list and installs a new adapter. A tapped row calls
 * callAcceptRequestApi with that row's id, and a 200 reply there runs callPendingRequestApi again
 * to rebuild the list. Both calls build their bearer header from the same token preference.
 */
package com.talnenia.connect.views.follow

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.model.follow.ReqAccept
import com.talnenia.connect.model.follow.ReqPending
import com.talnenia.connect.model.follow.RespAccept
import com.talnenia.connect.model.follow.RespPending
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.retrofit.UserService
import com.talnenia.connect.utils.ChapterSelectListner
import com.talnenia.connect.utils.ToolbarHelper
import com.talnenia.connect.utils.Utils
import org.koin.android.ext.android.inject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyPendingRequestActivity : AppCompatActivity() {

    /**
     * Built once for each activity instance and used by both API calls below.
     */
    val userService: UserService = ApiUtils.getUserService()

    /**
     * Koin resolves this lazily, on first use: the follow-button click or the snackbar after an
     * accepted request.
     */
    private val utils:Utils by inject()

    private val toolbarHelper:ToolbarHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_pending_request)

        //custom toolbar heading
        findViewById<TextView>(R.id.tvToolbarHeading).text = "Follow Request"
        //custom toolbar back button
        findViewById<LinearLayout>(R.id.btToolbarBack).setOnClickListener { super.onBackPressed() }

        //my follow button
        findViewById<RelativeLayout>(R.id.btFollow).setOnClickListener {
            utils.startNewActivity(this, null, FindFollowers::class.java)
        }

        //invite button
        findViewById<RelativeLayout>(R.id.btInvite).setOnClickListener {
            sendInviteLink()
        }

        //get all the list of pending request
        callPendingRequestApi()

    }


    /**
     * This also runs again after each accepted request, so every call replaces the layout manager
     * and adapter instead of updating the old ones.
     */
    fun callPendingRequestApi() {
        val reqPending = ReqPending()
        // Falls back to the given default when no organization has been stored.
        reqPending.orgId = Prefs.getString("my_organization", "")

        // The token default is a single space, so without a stored token the header is still the
        // Bearer prefix followed by a space.
        val bearerToken: String = "Bearer " + Prefs.getString("token", " ")

        val pendingResp = userService.getPendingUser(bearerToken, reqPending)
        pendingResp.enqueue(object : Callback<RespPending> {
            override fun onResponse(call: Call<RespPending>, response: Response<RespPending>) {
                // Only an exact 200 updates the screen; any other status, including other 2xx
                // codes, leaves the earlier list and visibility as they were.
                if (response.code() == 200) {

                    val respPending = response.body()!!

                    // isNullOrEmpty treats a missing list and a zero-length list alike, and both
                    // show the empty-state layout.
                    if (respPending.following.isNullOrEmpty()) {
                        findViewById<LinearLayout>(R.id.no_frnd_request).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvPendingList).visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.no_frnd_request).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvPendingList).visibility = View.VISIBLE
                    }

                    val viewManager = LinearLayoutManager(
                        this@MyPendingRequestActivity,
                        LinearLayoutManager.VERTICAL,
                        false
                    )

                    findViewById<RecyclerView>(R.id.rvPendingList).layoutManager = viewManager
                    // The adapter is given the same list that the click callback indexes, so a
                    // row's position maps straight to an entry of respPending.following.
                    findViewById<RecyclerView>(R.id.rvPendingList).adapter =
                        MyPendingRequestAdapter(
                            this@MyPendingRequestActivity,
                            respPending.following,
                            object : ChapterSelectListner {
                                // accepts the follow request of the selected item
                                override fun onChapterSelect(position: Int) {
                                    // Tapping the third row gives position 2 and accepts the id of
                                    // following[2], taken from the list captured with this
                                    // response.
                                    callAcceptRequestApi(respPending.following!![position].id)
                                }
                            }
                        )
                }
            }

            // A network or conversion failure leaves the views unchanged, so the screen keeps what
            // the last successful load showed.
            override fun onFailure(call: Call<RespPending>, t: Throwable) {
                // request failed because of no internet or something else
            }
        })
    }

    //call api -> accept follow request
    fun callAcceptRequestApi(id:String) {
        // The request carries only the follow-request id taken from the tapped row.
        val reqAccept = ReqAccept()
        reqAccept.followRequestId = id
        val bearerToken: String = "Bearer " + Prefs.getString("token", " ")
        val acceptResp = userService.acceptUser(bearerToken, reqAccept)
        acceptResp.enqueue(object : Callback<RespAccept> {
            override fun onResponse(call: Call<RespAccept>, response: Response<RespAccept>) {
                // On 200 the list is fetched again instead of edited locally, so the screen then
                // shows whatever the next pending call returns.
                if (response.code() == 200) {
                    callPendingRequestApi()
                    // The snackbar shows at once, before the reload's reply arrives, and is
                    // anchored to outer_lay.
                    utils.showSnack("Request Accepted", findViewById<LinearLayout>(R.id.outer_lay))
                }
            }

            override fun onFailure(call: Call<RespAccept>, t: Throwable) {
                // request failed because of no internet or something else
            }
        })
    }


    //invite link -> initiate task
    //will be initiated -> when invite button is clicked
    fun sendInviteLink(){
        // Any exception while building the intent or launching the chooser is caught and ignored,
        // so the screen stays as it was.
        try {

            // ACTION_SEND with a text/plain type offers the message to any app that accepts plain
            // text.
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, "My application name")
            // The message is a short recommendation line followed by the store link, with blank
            // lines around each.
            var shareText = "\nLet me recommend you this application\n\n"
            shareText = shareText + "https://play.google.com/store/apps/details?id=com.example.app\n\n"
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            // createChooser shows the picker every time instead of a remembered default app.
            startActivity(Intent.createChooser(i, "choose one"))
        } catch (e: Exception) {

        }
    }

}
