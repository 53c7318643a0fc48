package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.SessionSnapshot
import kotlinx.coroutines.flow.MutableStateFlow

class DisconnectedSessionRepository : SessionRepository {
    /**
     * A fixed session: the account is always disconnected, with no name or VIN, two empty sets
     * and no vehicle.
     */
    override val session = MutableStateFlow(
        SessionSnapshot(
            account = AccountSnapshot(
                status = AccountStatus.DISCONNECTED,
                displayName = null,
                selectedVin = null,
                grantedScopes = emptySet(),
                missingScopes = emptySet(),
            ),
            vehicle = null,
        ),
    )
}
