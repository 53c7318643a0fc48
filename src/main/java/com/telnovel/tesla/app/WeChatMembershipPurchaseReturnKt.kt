/*
 * Chooses which account a WeChat purchase return checks against. That is the ready account unless
 * it is disconnecting, or the previous account while loading. After an error it is the previous
 * account only for network_failure or HTTP 502–504.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.AccountSnapshot

fun AccountRepositoryState.weChatPurchaseReturnAccount(): AccountSnapshot? = when (this) {
    is AccountRepositoryState.Ready -> value.account.takeUnless { disconnecting }
    is AccountRepositoryState.Loading -> previous?.account
    is AccountRepositoryState.Error -> previous
        ?.account
        ?.takeIf {
            reasonCode in setOf("network_failure", "http_502", "http_503", "http_504")
        }
    AccountRepositoryState.NotLoaded -> null
}
