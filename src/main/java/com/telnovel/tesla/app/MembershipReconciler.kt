package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipState

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipReconciler(
    private val viewModel: MainViewModel,
) : FlowCollector<MembershipState> {
                /**
                 * Wake retirement runs before the charging-history route reconcile, which receives
                 * the emitted state directly.
                 */
                override suspend fun emit(value: MembershipState) {
                    viewModel.retireUnownedManualVehicleWake()
                    viewModel.reconcileChargingHistoryRoute(
                        membershipStateAfterEmit = value,
                    )
                }
            }
