package com.telnovel.tesla.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Zero-argument ownership check that passes the captured request check, context, store and owner
 * to changeFavorites ownership logic. It is re-evaluated on every invoke, so the answer reflects
 * state at call time.
 */
private class DashboardStoreChangeFavorites3331(
    private val ownsRequest: Function0<Boolean>,
    private val context: DashboardLibraryMutationContext,
    private val store: DashboardStore,
    private val owner: String,
) : FunctionReferenceImpl(0,
    Intrinsics.Kotlin::class.java,
    "ownsContext",
    "changeFavorites\$lambda\$69\$ownsContext(Lkotlin/jvm/functions/Function0;Lcom/telnovel/tesla/app/DashboardLibraryMutationContext;Lcom/telnovel/tesla/app/DashboardStore;Ljava/lang/String;)Z", 0),
    Function0<Boolean> {
    override fun invoke(): Boolean =
        DashboardStore.`changeFavorites$lambda$69$ownsContext`(ownsRequest, context, store, owner)
}
