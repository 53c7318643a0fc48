package com.telnovel.tesla.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callable bound to a store. Each invoke reloads the bundled catalog, and a receiver
 * that is not a DashboardStore throws ClassCastException.
 */
private class DashboardStoreBundledCatalog2(receiver: Any?) :
    FunctionReferenceImpl(0,
        receiver,
        DashboardStore::class.java, "loadBundledCatalog", "loadBundledCatalog()Lcom/telnovel/tesla/app/DashboardStoreCatalog;", 0),
    Function0<DashboardStoreCatalog> {
    override fun invoke(): DashboardStoreCatalog {
        return (receiver as DashboardStore).loadBundledCatalog()
    }
}
