package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.flow.FlowCollector

class UnsolicitedFrameCollector(
    private val manager: DefaultVehicleBleManager,
) : FlowCollector<ByteArray> {
    /**
     * Every collected frame is handed to the manager unchanged; nothing filtered here.
     */
    override suspend fun emit(value: ByteArray) = manager.acceptUnsolicitedFrame(value)
}
