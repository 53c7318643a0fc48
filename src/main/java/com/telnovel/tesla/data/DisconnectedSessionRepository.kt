package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.SessionSnapshot
import kotlinx.coroutines.flow.MutableStateFlow

class DisconnectedSessionRepository : SessionRepository {
    /**
     * A fixed session: the account is always disconnected, with no name or region, two empty sets
     * and no error.
     */
    override val session = MutableStateFlow(
        SessionSnapshot(
            account = AccountSnapshot(
                status = AccountStatus.DISCONNECTED,
                displayName = null,
                region = null,
                emptySet(),
                emptySet(),
            ),
            errorKey = null,
        ),
    )
}
