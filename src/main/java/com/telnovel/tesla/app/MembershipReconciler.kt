/*
 * Collector that, for each membership snapshot, first retires manual vehicle wakes that have no
 * owner, then reconciles the charging-history route against that snapshot.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MembershipSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipReconciler(
    private val viewModel: MainViewModel,
) : FlowCollector<MembershipSnapshot> {
                override suspend fun emit(value: MembershipSnapshot) {
                    viewModel.retireUnownedManualVehicleWake()
                    viewModel.reconcileChargingHistoryRoute(
                        membershipStateAfterEmit = value,
                    )
                }
            }
