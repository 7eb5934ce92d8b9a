/*
 * Shows a bottom sheet with a resend control and a close icon. Tapping resend sends the stored
 * user id with a bearer token and toasts either the server's message or an error. onCreate fills
 * in ctx when none was passed and sets the sheet style. onCreateView inflates the layout and keeps
 * the resend TextView, and onViewCreated attaches both click listeners, so resendEmail can only
 * run once the view exists.
 */
package com.talnenia.connect.views.homepage

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.connect.talnenia.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.model.dashboard.RespResendEmailOtp
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.retrofit.UserService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Bottom sheet that lets the user resend the email verification OTP. Toasts use the ctx given at
 * construction, not the fragment's own context; a sheet restored after a recreation has none given
 * and takes its new host's.
 */
class EmailVerificationAlertDialog(var ctx: Context? = null) : BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView and read in onViewCreated, which the fragment lifecycle calls after
     * it.
     */
    lateinit var tvResendEmail: TextView
    val userService: UserService = ApiUtils.getUserService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before any view or callback exists, so the toasts below get a non-null ctx
        // whether or not one was passed in.
        if (ctx == null) ctx = requireContext()
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialog)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.email_verfification_dialog_layout, container, false)
        tvResendEmail = view.findViewById(R.id.tvResendEmail)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvResendEmail.setOnClickListener {
            resendEmail()
        }

        val imgClose = view.findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener {
            dialog!!.dismiss()
        }
    }

    fun resendEmail() {
        //token needs to be passed for api calls
        val bearerToken: String = "Bearer " + Prefs.getString("token", " ")
        // userId falls back to an empty string when none is stored, and it is sent with the token
        // to resendEmailOtp.
        val userId = Prefs.getString("user_id", "")
        val resendResponse = userService.resendEmailOtp(bearerToken, userId)
        resendResponse.enqueue(object : Callback<RespResendEmailOtp> {
            override fun onResponse(
                call: Call<RespResendEmailOtp>,
                response: Response<RespResendEmailOtp>
            ) {
                // Only a 200 reads the body's message; every other status and any transport
                // failure show the same fixed error text.
                if (response.code() == 200) {
                    val otp = response.body()
                    Toast.makeText(ctx,otp!!.message, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(ctx,"Error sending OTP", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<RespResendEmailOtp>, t: Throwable) {
                Toast.makeText(ctx,"Error sending OTP", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
