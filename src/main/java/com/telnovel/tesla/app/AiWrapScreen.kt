/*
 * Runs the AI wrap screen: one composable binds an AiWrapScreenState to the wrap repository, the
 * 3D vehicle renderer and the host lifecycle, and suspend helpers below it refresh jobs, save
 * images and apply a wrap. Loading is restarted by bumping loadToken and runs under a Mutex that
 * submission also receives. The preview effect reruns whenever history mode, the selected task's
 * identity or completion, the profile or permissionToken changes. Every user action is ignored
 * while screenState.blocked is true. Save and apply set screenState.working and always clear it in
 * a finally block.
 */
package com.telnovel.tesla.app

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.VehicleFactoryConfiguration
import com.telnovel.tesla.ui.parity.IosToastCenter
import com.telnovel.tesla.vehiclelab.VehicleLabAssets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Each remembered holder below is keyed on repository, so passing a different repository discards
 * the screen state, mutex, tokens, pending permission task, apply job and tracked attempts
 * together.
 */
@Composable
internal fun AiWrapScreen(
    repository: AiWrapRepository,
    renderer: ProductionVehicleRenderer,
    appearanceRepository: NetworkVehicleAppearanceRepository,
    configuration: VehicleFactoryConfiguration,
    onBack: () -> Unit,
    onViewLater: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    val screenState = remember(repository) { AiWrapScreenState(repository) }
    val mutationMutex = remember(repository) { Mutex() }
    // Bumping this counter re-keys the refresh effect, which is how every action asks for a
    // reload.
    val loadToken = remember(repository) { mutableStateOf(0) }
    // Bumping this counter re-keys the preview effect without touching the task or profile.
    val permissionToken = remember(repository) { mutableStateOf(0) }
    val permissionTask = remember(repository) { mutableStateOf<AiWrapTask?>(null) }
    // The running apply coroutine is kept here so that a pause or disposal can cancel it.
    val applyJob = remember(repository) { mutableStateOf<Job?>(null) }
    // Keyed by task id; refresh removes and finishes an entry once that task is no longer active,
    // so each tracked attempt is finished at most once.
    val submitAttempts = remember(repository) { mutableMapOf<String, AnalyticsAttempt>() }
    val currentTask = screenState.task
    // Null when the repository has no vehicle or no automatic model is found; otherwise the
    // template id comes from the vehicle lab assets for that model.
    val profile = remember(context, renderer, repository, configuration) {
        val model = if (repository.hasVehicle) {
            Vehicle3DAppearanceStore.automaticModel(
                context = context,
                vin = repository.vin,
                models = renderer.models,
                configuration = configuration,
            )
        } else {
            null
        }
        model?.let {
            AiWrapVehicleProfile(
                modelId = it.identifier,
                templateId = VehicleLabAssets.templateIdentifier(context, it),
            )
        }
    }
    // Long-running coroutines read this so they compare against the profile of the latest
    // composition rather than the one captured at launch.
    val latestProfile = rememberUpdatedState(profile)
    // Runs once per repository: if the floating task is the one already selected, it is stored as
    // the task snapshot and removed from the floating slot.
    LaunchedEffect(repository) {
        repository.floatingTaskSnapshot()?.takeIf { task -> task.id == screenState.selectedId }
            ?.let { task ->
                repository.rememberTaskSnapshot(task)
                repository.clearFloatingTask(task.id)
            }
    }
    BackHandler(enabled = true) {
        back(screenState, keyboard, repository, onBack)
    }
    // The pending task is consumed before branching, so a late or repeated result cannot save
    // twice; a denial clears working and shows the permission message.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val task = permissionTask.value
        permissionTask.value = null
        if (granted && task != null) {
            scope.launch { save(repository, screenState, loadToken, task) }
        } else {
            screenState.working = null
            if (!granted) screenState.error = "请允许相册写入权限后重试"
        }
    }
    // Keeps the renderer active between ON_START and ON_STOP and cancels any apply on ON_PAUSE,
    // since applying also requires the RESUMED state.
    DisposableEffect(renderer, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> renderer.activate()
                Lifecycle.Event.ON_PAUSE -> applyJob.value?.cancel()
                Lifecycle.Event.ON_STOP -> renderer.deactivate()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            renderer.activate()
        }
        // Leaving composition cancels a running apply and releases the renderer, even if the
        // lifecycle never reached ON_STOP.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            applyJob.value?.cancel()
            renderer.deactivate()
        }
    }
    // While minimizing, no reload runs; otherwise repeatOnLifecycle reruns refresh each time the
    // screen comes back to STARTED. Cancellation is rethrown so stopping is not reported as a load
    // failure, and any other exception clears loading and shows its message or a fallback.
    LaunchedEffect(repository, lifecycleOwner, loadToken.value, screenState.minimizing) {
        if (screenState.minimizing) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            try {
                refresh(mutationMutex, repository, screenState, submitAttempts)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                screenState.loading = false
                screenState.loadError = error.message ?: "连接失败，请重试"
            }
        }
    }
    LaunchedEffect(
        screenState.history,
        currentTask?.id,
        currentTask?.templateId,
        currentTask?.complete,
        renderer,
        profile,
        permissionToken.value,
    ) {
        // Preparation flags are reset before every run so Apply cannot use a preview prepared for
        // an earlier task, template or profile.
        screenState.preparedId = null
        screenState.previewError = null
        screenState.previewSlow = false
        // Only a complete task gets a preview, and that preview runs only while the screen is
        // RESUMED.
        if (currentTask == null || !currentTask.complete) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            aiWrapPreviewRun(screenState, profile, currentTask, repository, renderer, lifecycleOwner, latestProfile)
        }
    }
    AiWrapPageContent(
        state = screenState,
        onBack = { back(screenState, keyboard, repository, onBack) },
        onMinimize = {
            if (!screenState.blocked && currentTask?.active == true) {
                // Setting minimizing stops the refresh effect before the task is handed to the
                // repository and the caller navigates away.
                screenState.minimizing = true
                keyboard?.hide()
                repository.minimizeTask(currentTask)
                onViewLater()
            }
        },
        onOpenHistory = {
            if (!screenState.blocked) {
                keyboard?.hide()
                screenState.history = true
                screenState.expandedId = null
                screenState.preparedId = null
                // Opening history collapses any expanded record, drops the prepared preview and
                // forces a reload.
                loadToken.value += 1
            }
        },
        onToggleRecord = { id ->
            if (!screenState.blocked) {
                // Tapping the expanded record again collapses it, e.g. expandedId "a" plus a tap
                // on "a" gives null, and a tap on "b" gives "b"; either way the record list is
                // reloaded.
                screenState.expandedId = if (screenState.expandedId == id) null else id
                screenState.preparedId = null
                loadToken.value += 1
            }
        },
        onRetryHistory = {
            if (!screenState.blocked) {
                screenState.loading = true
                loadToken.value += 1
            }
        },
        onSubmit = {
            val canSubmit = !screenState.blocked &&
                screenState.jobs.none(AiWrapTask::active) &&
                (screenState.pending != null || (
                    screenState.keyword.trim().length in 2..500 &&
                        screenState.hasVehicle &&
                        (screenState.catalog?.quota?.remaining ?: 0) >= 1
                    ))
            if (canSubmit) {
                // Reached only when no job is active and either a pending request exists or the
                // trimmed keyword has 2 to 500 characters, a vehicle is present and the remaining
                // quota is at least 1; "  a " trims to length 1 and is refused, and a missing
                // quota counts as 0.
                screenState.submitting = true
                screenState.error = null
                keyboard?.hide()
                // The submit action also receives submitAttempts, whose entries refresh finishes
                // once their task stops being active.
                val attempt = AnalyticsAttempt("ai_wrap_operation", mapOf("operation" to "submit"))
                scope.launch {
                    AiWrapSubmitAction(screenState, mutationMutex, attempt, repository, submitAttempts, loadToken)()
                }
            }
        },
        onCreateAnother = {
            if (!screenState.blocked && currentTask?.active == false) {
                // Allowed only when a task is selected and it is no longer active; the selection
                // is cleared both on screen and in the repository.
                screenState.keyword = ""
                screenState.selectedId = null
                repository.rememberTask(null)
                screenState.error = null
            }
        },
        onRetryPreview = {
            if (!screenState.blocked) {
                // The renderer is retried only from its ERROR state, while the token bump always
                // reruns the preview effect.
                if (renderer.status.availability == VehicleAppearanceRendererAvailability.ERROR) renderer.retry()
                permissionToken.value += 1
            }
        },
        onSave = { task ->
            if (!screenState.blocked) {
                screenState.working = "save"
                screenState.error = null
                // Before Android 10 writing to the gallery needs the legacy storage permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Remembered so the permission callback knows which task to save once the user
                    // answers.
                    permissionTask.value = task
                    storagePermission.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    scope.launch { save(repository, screenState, loadToken, task) }
                }
            }
        },
        onApply = {
            val currentProfile = latestProfile.value
            if (currentProfile != null && !screenState.blocked && currentTask?.let {
                    screenState.preparedId == it.id &&
                        currentProfile.templateId == it.templateId &&
                        currentProfile.modelId == renderer.currentModelId &&
                        renderer.currentTemplateId == it.templateId &&
                        renderer.status.availability == VehicleAppearanceRendererAvailability.READY
                } == true
            ) {
                // Apply starts only when the preview was prepared for this task and the profile
                // and renderer both show its template on the current model with the renderer
                // READY.
                screenState.working = "apply"
                screenState.error = null
                val attempt = AnalyticsAttempt(
                    "ai_wrap_operation",
                    mapOf("operation" to "apply", "template_id" to currentTask.templateId),
                )
                // Stored so the ON_PAUSE observer and onDispose can cancel it.
                applyJob.value = scope.launch {
                    applyRequest(
                        task = currentTask,
                        profile = currentProfile,
                        repository = repository,
                        renderer = renderer,
                        appearanceRepository = appearanceRepository,
                        attempt = attempt,
                        state = screenState,
                        lifecycleOwner = lifecycleOwner,
                        latestProfile = latestProfile,
                    )
                }
            }
        },
        rendererContent = { modifier -> renderer.Content(modifier) },
    )
}

/**
 * Does nothing while blocked. Inside history it closes history and clears expansion and
 * preparation; otherwise it minimizes the first active job, if any, and then calls onBack.
 */
private fun back(
    state: AiWrapScreenState,
    keyboard: SoftwareKeyboardController?,
    repository: AiWrapRepository,
    onBack: () -> Unit,
) {
    if (state.blocked) return
    keyboard?.hide()
    when {
        state.history -> {
            state.history = false
            state.expandedId = null
            state.preparedId = null
        }
        else -> {
            state.jobs.firstOrNull(AiWrapTask::active)?.let { active ->
                state.minimizing = true
                repository.minimizeTask(active)
            }
            onBack()
        }
    }
}

/**
 * Cancellation surfaces through ensureActive, and any other mismatch throws IllegalStateException
 * carrying the vehicle-changed message, which applyRequest shows as the error.
 */
internal suspend fun requireCurrentPreview(
    lifecycleOwner: LifecycleOwner,
    repository: AiWrapRepository,
    state: AiWrapScreenState,
    latestProfile: State<AiWrapVehicleProfile?>,
    task: AiWrapTask,
    profile: AiWrapVehicleProfile?,
) {
    currentCoroutineContext().ensureActive()
    check(
        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            repository.isCurrentVehicle() &&
            latestProfile.value == profile &&
            state.task?.id == task.id &&
            state.task?.templateId == task.templateId
    ) { "车辆状态已变化，请重试" }
}

internal suspend fun refresh(
    mutationMutex: Mutex,
    repository: AiWrapRepository,
    state: AiWrapScreenState,
    submitAttempts: MutableMap<String, AnalyticsAttempt>,
) {
    // Runs under the mutex, and the catalog is fetched only on the first load; later loads reuse
    // it and update only its quota.
    mutationMutex.withLock {
        val loadedCatalog = state.catalog ?: repository.catalog()
        val loadedJobs = repository.jobs()
        val loaded = loadedJobs.jobs.toMutableList()
        // On a restoring refresh the selection stored in the repository wins over the on-screen
        // selection.
        val preferred = if (state.restoreOnRefresh) repository.selectedTaskId() else state.selectedId
        // The selected and expanded ids that are missing from the job list are fetched one by one,
        // with distinct avoiding a double fetch when both are the same id. A 404 drops that id
        // from the selection or expansion, and any other API error aborts the refresh.
        listOfNotNull(preferred, state.expandedId).distinct().forEach { identifier ->
            if (loaded.any { it.id == identifier }) return@forEach
            try {
                loaded += repository.detail(identifier)
            } catch (error: AiWrapApiException) {
                if (error.statusCode != 404) throw error
                if (preferred == identifier) {
                    repository.rememberTask(null)
                    state.selectedId = null
                }
                if (state.expandedId == identifier) state.expandedId = null
            }
        }
        // A pending submission counts as resolved once a loaded job carries its request id.
        val pending = state.pending?.let { pending -> loaded.firstOrNull { it.requestId == pending.requestId } }
        val selected = selectAiWrapTask(
            loaded,
            state.pending?.requestId,
            preferred,
            state.selectedId == null,
        )
        loaded.filterNot { it.active }.forEach { task ->
            submitAttempts.remove(task.id)?.finish(
                if (task.complete) "success" else "failed",
                "generation",
                mapOf("status" to task.stage),
            )
        }
        state.jobs = loaded
        state.catalog = loadedCatalog.copy(quota = loadedJobs.quota)
        // The on-screen selection changes only when restoring, when a pending request resolved, or
        // when nothing was selected; otherwise the user's choice is kept.
        if (state.restoreOnRefresh || pending != null || (state.selectedId == null && selected != null)) {
            state.selectedId = selected?.id
        }
        repository.rememberTaskSnapshot(selected)
        if (pending != null) {
            repository.clearPending(pending.requestId)
            state.pending = null
            state.error = null
        }
        // An active selected task puts its keyword back into the input field.
        selected?.takeIf(AiWrapTask::active)?.let { state.keyword = it.keyword }
        state.restoreOnRefresh = false
        state.loading = false
        state.loadError = null
    }
    // Called after the lock is released, so the saved-record sync does not hold up a concurrent
    // submit.
    repository.syncPendingSaved()
}

/**
 * The success toast differs depending on whether the repository recorded the save. Success bumps
 * loadToken to reload records, and working is cleared on every path.
 */
internal suspend fun save(
    repository: AiWrapRepository,
    state: AiWrapScreenState,
    loadToken: MutableState<Int>,
    task: AiWrapTask,
) {
    val attempt = AnalyticsAttempt("ai_wrap_operation", mapOf("operation" to "save", "template_id" to task.templateId))
    try {
        val result = repository.saveOriginal(task)
        IosToastCenter.showSuccess(
            if (result.recorded) "已保存原图到相册" else "已保存到相册，制作记录稍后自动同步",
        )
        attempt.finish("success", "save_to_gallery")
        loadToken.value += 1
    } catch (error: CancellationException) {
        attempt.finish("cancelled", "save_to_gallery")
        throw error
    } catch (error: Exception) {
        attempt.finish("failed", "save_to_gallery")
        state.error = error.message ?: "保存失败，请重试"
    } finally {
        state.working = null
    }
}

/**
 * Prepares the application first, then checks the preview is still current before showing the wrap
 * and again before persisting it. A stale state therefore aborts before the renderer or the saved
 * selection changes.
 */
private suspend fun applyRequest(
    task: AiWrapTask,
    profile: AiWrapVehicleProfile,
    repository: AiWrapRepository,
    renderer: ProductionVehicleRenderer,
    appearanceRepository: NetworkVehicleAppearanceRepository,
    attempt: AnalyticsAttempt,
    state: AiWrapScreenState,
    lifecycleOwner: LifecycleOwner,
    latestProfile: State<AiWrapVehicleProfile?>,
) {
    try {
        val (wrap, prepared) = repository.prepareApplication(task)
        requireCurrentPreview(lifecycleOwner, repository, state, latestProfile, task, profile)
        renderer.showWrap(prepared)
        requireCurrentPreview(lifecycleOwner, repository, state, latestProfile, task, profile)
        appearanceRepository.saveWrapSelection(wrap, prepared)
        IosToastCenter.showSuccess("车衣已应用")
        attempt.finish("success", "apply")
    } catch (error: CancellationException) {
        attempt.finish("cancelled", "apply")
        throw error
    } catch (error: Exception) {
        attempt.finish("failed", "apply")
        state.error = error.message ?: "应用失败，请重试"
    } finally {
        state.working = null
    }
}
