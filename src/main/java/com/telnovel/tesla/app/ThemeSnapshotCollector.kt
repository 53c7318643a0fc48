package com.telnovel.tesla.app

import com.telnovel.tesla.model.ThemeDataSnapshot

import kotlin.Function
import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.internal.FunctionAdapter

import kotlinx.coroutines.flow.FlowCollector

internal class ThemeSnapshotCollector(private val model: MainViewModel) : FlowCollector<ThemeDataSnapshot>, FunctionAdapter {
    override suspend fun emit(value: ThemeDataSnapshot) {
        model.observeAutomaticDashboardEntry(value)
    }

    /**
     * Equality and hash follow the observeAutomaticDashboardEntry reference bound to this model,
     * so collectors for the same model compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is FlowCollector<*> && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> {
        return AdaptedFunctionReference(2, model, MainViewModel::class.java, "observeAutomaticDashboardEntry", "observeAutomaticDashboardEntry(Lcom/telnovel/tesla/model/ThemeDataSnapshot;)V", 4)
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
