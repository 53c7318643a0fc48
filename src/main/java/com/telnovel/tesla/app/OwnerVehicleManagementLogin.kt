package com.telnovel.tesla.app

import com.telnovel.tesla.data.PhoneAccountSnapshot
import com.telnovel.tesla.network.PhoneAccountProvider
import java.time.Instant

/**
 * 车主管理登录的账号身份(userId + sessionGeneration + 登录环境)。
 * session 代际不等即视为已登出/刷新,不再放行。
 */
data class OwnerVehicleManagementLogin(
    val userId: String,
    val sessionGeneration: Long,
    val environment: String,
) {
    /** 当前 session 仍是同环境 + 同 SMS 账号 + 同代际 + 未过期才放行。登出/刷新/切环境即放弃。 */
    fun matches(session: PhoneAccountSnapshot, environment: String, now: Instant = Instant.now()): Boolean =
        this.environment == environment &&
            session.loggedIn &&
            session.userId == userId &&
            session.sessionGeneration == sessionGeneration &&
            session.provider == PhoneAccountProvider.SMS &&
            session.expiresAt?.isAfter(now) == true
}
