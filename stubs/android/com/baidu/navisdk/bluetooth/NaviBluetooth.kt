// Stand-in for the Baidu navigation SDK's bluetooth headset controller: never initialized, nothing connected.
package com.baidu.navisdk.bluetooth

object BluetoothController {
    @JvmStatic fun getInstance() = this
    fun isInitialized() = false
    fun isConnected() = false
}
