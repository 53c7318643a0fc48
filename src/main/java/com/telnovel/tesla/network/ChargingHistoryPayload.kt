package com.telnovel.tesla.network

import com.telnovel.tesla.model.ChargingEvent

/** 充电历史接口的数据载荷：充电事件列表。 */
data class ChargingHistoryPayload(val items: List<ChargingEvent>)
