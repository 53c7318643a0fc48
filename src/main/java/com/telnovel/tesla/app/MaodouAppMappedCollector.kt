/*
 * Adapts a flow of repository snapshots into catalog emissions. It sends the catalog downstream
 * only when an authoritative revision exists, and sends null otherwise.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.network.PageBackgroundCatalogContract

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
class MaodouAppMappedCollector<T>(
    private val downstream: FlowCollector<PageBackgroundCatalogContract?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val snapshot = value as PageBackgroundRepositorySnapshot
        downstream.emit(snapshot.catalog.takeIf { snapshot.authoritativeRevision != null })
    }
}
