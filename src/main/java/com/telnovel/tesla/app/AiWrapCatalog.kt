/*
 * Pairs the available models, each an id and name, with quota.
 */
package com.telnovel.tesla.app

internal data class AiWrapModel(val id: String, val name: String)

internal data class AiWrapCatalog(
    val models: List<AiWrapModel>,
    val quota: AiWrapQuota,
)
