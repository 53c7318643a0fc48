/*
 * Sealed set of repository states, where Loading and Error keep the previous snapshot, possibly
 * null, and Error adds a reason code string.
 */
package com.telnovel.tesla.model

sealed interface AccountRepositoryState {
    data object NotLoaded : AccountRepositoryState
    data class Loading(val previous: AccountRepositorySnapshot?) : AccountRepositoryState
    /**
     * Ready pairs its snapshot with a switchingVin that defaults to null and a disconnecting flag
     * that defaults to false.
     */
    data class Ready(
        val value: AccountRepositorySnapshot,
        val switchingVin: String? = null,
        val disconnecting: Boolean = false,
    ) : AccountRepositoryState
    data class Error(
        val previous: AccountRepositorySnapshot?,
        val reasonCode: String,
    ) : AccountRepositoryState
}
