/*
 * Answer of the user/resend-email-otp call; only its message is read.
 */
package com.talnenia.connect.model.dashboard

data class RespResendEmailOtp(val message: String?)
