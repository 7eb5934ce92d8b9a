/*
 * Fetches a student's devices and removes one through UserService, each call on the io scheduler
 * with its answer posted on the main thread into LiveData. A failed fetch posts null, which
 * observers take as no devices, with no message; a removal posts its answer or its error text
 * separately.
 */
package com.talnenia.connect.devicelock.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.model.batch.RespMessage
import com.talnenia.connect.devicelock.model.RespDeviceDetails
import com.talnenia.connect.retrofit.ApiUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** A student's registered devices; a failed list shows as none. */
class DeviceViewModel : ViewModel() {
    private val userService = ApiUtils.getUserService()

    private val deviceDetails = MutableLiveData<List<RespDeviceDetails.DeviceDetail?>?>()
    private val removeDeviceSuccess = MutableLiveData<RespMessage>()
    private val removeDeviceError = MutableLiveData<String>()

    fun fetchAIndividualDeviceDetailsSuccess(): LiveData<List<RespDeviceDetails.DeviceDetail?>?> = deviceDetails
    fun removeDeviceSuccess(): LiveData<RespMessage> = removeDeviceSuccess
    fun removeDeviceError(): LiveData<String> = removeDeviceError

    private fun token() = "Bearer " + Prefs.getString("token", " ")

    /**
     * Only the devices list of the answer is kept, so a null list in a successful answer looks the
     * same as a failure.
     */
    fun fetchAIndividualDeviceDetails(userId: String) {
        userService.getDeviceDetails(token(), userId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ deviceDetails.value = it.devices }, { deviceDetails.value = null })
    }

    fun removeDevice(userId: String, deviceId: String?) {
        // A null deviceId leaves device_id out of the request, as Retrofit skips null query
        // values.
        userService.removeDevice(token(), userId, deviceId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ removeDeviceSuccess.value = it }, { removeDeviceError.value = it.message ?: "" })
    }
}
