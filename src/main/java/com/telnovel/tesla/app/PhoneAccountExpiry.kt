package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot
import java.time.Instant

/**
 * 车端会话的过期时间取自手机账号快照。
 */
internal fun PhoneAccountSnapshot.vehicleSessionExpiresAt(): Instant? = expiresAt
