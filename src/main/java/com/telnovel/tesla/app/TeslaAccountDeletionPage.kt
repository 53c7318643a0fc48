/*
 * Runs account deletion one attempt at a time. requestFor picks either a stored pending target,
 * marked as a retry, or the current account's target. confirm sends it through the repository on
 * the given scope. inFlight blocks overlapping confirms and is exposed as busy. The captured epoch
 * and ownsPage decide whether the coroutine may still save the target or show feedback. The store
 * holds the target while a deletion is pending.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaAccountDeletionTarget
import com.telnovel.tesla.data.TeslaAccountRepository
import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.model.AccountSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TeslaAccountDeletionPage(
    private val scope: CoroutineScope,
    private val repository: TeslaAccountRepository,
    private val store: TeslaAccountDeletionStore,
    private val inFlight: MutableStateFlow<Boolean>,
    private val ownsPage: () -> Boolean,
    private val onDeleted: () -> Unit,
    private val showFeedback: (String) -> Unit,
) {
    val busy: StateFlow<Boolean> = inFlight.asStateFlow()

    /**
     * invalidateConfirmation bumps this, and a running confirm that captured an older value stops
     * saving or showing feedback.
     */
    private var confirmationEpoch = 0L

    internal fun invalidateConfirmation() {
        confirmationEpoch += 1
    }

    internal fun requestFor(account: AccountSnapshot): TeslaAccountDeletionRequest? {
        val current = TeslaAccountDeletionTarget.from(account)
        val pending = store.read()
        // A stored pending deletion is retried when it matches the current account
        // or when the account carries no Tesla identity at all.
        if (pending != null && (
                current == pending ||
                    (account.teslaIssuer.isNullOrBlank() &&
                        account.teslaSubject.isNullOrBlank())
                )
        ) {
            return TeslaAccountDeletionRequest(pending, retry = true)
        }
        // With no usable pending target, an account that yields no target gives null, so there is
        // no request.
        return current?.let { TeslaAccountDeletionRequest(it, retry = false) }
    }

    internal fun confirm(request: TeslaAccountDeletionRequest) {
        // compareAndSet lets only one confirm run at a time; a second call returns without
        // launching, and finally resets the flag.
        if (!ownsPage() || !inFlight.compareAndSet(false, true)) return
        val epoch = confirmationEpoch
        scope.launch {
            fun canSend(): Boolean = epoch == confirmationEpoch && ownsPage()
            try {
                repository.deleteAccount(request.target, request.retry) {
                    // Throws inside the callback if the epoch or page ownership changed, or if a
                    // retry's stored target was replaced, so save only runs while the context is
                    // unchanged.
                    check(
                        canSend() &&
                            (!request.retry || store.read() == request.target),
                    ) { "account_deletion_context_changed" }
                    store.save(request.target)
                }
                // Read before onDeleted runs, so anything onDeleted changes does not decide
                // whether feedback appears.
                val sendFeedback = canSend()
                onDeleted()
                // A failure to clear the store is swallowed so it cannot turn a completed deletion
                // into failure feedback.
                runCatching { store.save(null) }
                if (sendFeedback) {
                    showFeedback("本应用账号及数据已删除")
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not reported as a failed deletion; finally still
                // clears inFlight.
                throw error
            } catch (error: TeslaRepositoryException) {
                val profilesStillLinked =
                    error.reasonCode == "tesla_profiles_still_linked"
                // Only a first attempt clears the target; a retry keeps it stored, so requestFor
                // offers it again.
                if (profilesStillLinked && !request.retry) {
                    runCatching { store.save(null) }
                }
                if (canSend()) {
                    showFeedback(
                        if (profilesStillLinked) {
                            "请先删除其他 Tesla 账号授权，再删除本应用账号"
                        } else {
                            "删除未完成，请重试"
                        },
                    )
                }
            } catch (_: Exception) {
                if (canSend()) {
                    showFeedback("删除未完成，请重试")
                }
            } finally {
                inFlight.value = false
            }
        }
    }
}
