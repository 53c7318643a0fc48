/*
 * Sends commands to the device link and reports phases, found devices and received bytes through
 * the listener.
 */
package com.telnovel.tesla.data.obd

interface ObdTransport {
    var listener: Listener?
    fun startScan()
    fun connectDevice(device: ObdDevice)
    fun writeData(data: ByteArray)
    fun disconnect()

    interface Listener {
        fun onState(phase: ObdPhase, code: String)
        fun onDevice(device: ObdDevice)
        fun onData(data: ByteArray)
    }
}
