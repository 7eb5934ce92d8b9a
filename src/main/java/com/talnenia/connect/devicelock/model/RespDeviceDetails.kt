/*
 * Answer of device/list; the list and its entries may be null.
 */
package com.talnenia.connect.devicelock.model

data class RespDeviceDetails(val devices: List<DeviceDetail?>?) {
    data class DeviceDetail(val deviceId: String?, val deviceName: String?)
}
