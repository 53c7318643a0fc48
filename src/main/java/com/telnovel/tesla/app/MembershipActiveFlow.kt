/*
 * Presents a membership snapshot flow as a Boolean flow: collecting it collects the source through
 * MembershipActiveCollector, so each snapshot yields one flag.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class MembershipActiveFlow(
    private val source: Flow<MembershipSnapshot>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MembershipActiveCollector(collector))
    }
}
