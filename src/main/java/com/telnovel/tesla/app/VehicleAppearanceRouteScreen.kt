/*
 * Hosts the vehicle appearance feature in Compose by building a controller, collecting its state
 * and passing that state to the feature screen with an action dispatcher. The dispatcher handles
 * some actions itself before they reach the controller. Apply and save actions go to authorization
 * when the account is not authorized. Saves on Android versions before 10 without storage
 * permission ask for it first and repeat the save once it is granted. Lifecycle events and
 * production renderer status updates are forwarded to the controller. Small helpers map renderer
 * status to a render phase and a message, and merge wrap lists by id.
 */
package com.telnovel.tesla.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleWrap

private const val DefaultWrapCategoryId = "system-wraps"

@Composable
fun VehicleAppearanceRouteScreen(
    templateId: String?,
    hasMembership: Boolean,
    hasAccountAuthorization: Boolean,
    onOpenAuthorization: () -> Unit,
    repository: VehicleAppearanceFeatureRepository?,
    renderer: VehicleAppearanceRenderer?,
    onBack: () -> Unit,
    onAiWrap: (() -> Unit)? = null,
    onOpenMembership: () -> Unit,
    onApplied: (VehicleAppearanceSelection) -> Unit,
    modifier: Modifier = Modifier,
    landscapeRequested: Boolean = false,
    onLandscapeRequestedChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The permission callback is registered once, so it reads these updated-state holders to see
    // the latest authorization flag and callback, not the values from the first composition.
    val currentHasAccountAuthorization by rememberUpdatedState(hasAccountAuthorization)
    val currentOnOpenAuthorization by rememberUpdatedState(onOpenAuthorization)
    // A new controller is built only when the template, repository or renderer changes. Membership
    // here is only the starting value, and later changes arrive through updateMembership. The two
    // callbacks stay as they were in the composition that built the controller.
    val controller = remember(templateId, repository, renderer) {
        VehicleAppearanceController(
            templateId = templateId,
            initialHasMembership = hasMembership,
            repository = repository,
            renderer = renderer,
            scope = scope,
            onOpenMembership = onOpenMembership,
            onApplied = onApplied,
        )
    }
    val state by controller.state.collectAsState()
    // Holds the id of the wrap whose save is waiting on the storage permission result.
    val pendingStoragePermissionWrapId = remember { mutableStateOf<String?>(null) }
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        controller.updatePhotoPermission(granted)
        val pendingWrapId = pendingStoragePermissionWrapId.value
        // Cleared before acting, so a later unrelated grant cannot replay an old save.
        pendingStoragePermissionWrapId.value = null
        // On denial only the photo permission state is updated and nothing is saved.
        if (granted && pendingWrapId != null) {
            // Authorization is checked again because it may have changed while the permission
            // dialog was showing.
            if (currentHasAccountAuthorization) {
                controller.dispatch(VehicleAppearanceAction.SaveWrapToPhotos(pendingWrapId))
            } else {
                currentOnOpenAuthorization()
            }
        }
    }
    // This lambda reads hasAccountAuthorization directly, so listing it as a key makes a new
    // dispatcher whenever it changes.
    val dispatchAction = remember(
        hasAccountAuthorization,
        onOpenAuthorization,
        context,
        controller,
        storagePermissionLauncher,
    ) {
        { action: VehicleAppearanceAction ->
            when {
                // The authorization check comes first, so an unauthorized save never asks for
                // storage permission. For example, on API 28 without authorization,
                // SaveWrapToPhotos opens authorization and no permission prompt appears.
                !hasAccountAuthorization &&
                    (action == VehicleAppearanceAction.ApplySelection ||
                        action is VehicleAppearanceAction.SaveWrapToPhotos) -> onOpenAuthorization()
                // Before Android 10, saving to photos needs the legacy storage permission.
                action is VehicleAppearanceAction.SaveWrapToPhotos &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != PackageManager.PERMISSION_GRANTED -> {
                    // Set before launching, so the result callback can find which wrap to save.
                    pendingStoragePermissionWrapId.value = action.wrapId
                    storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                action == VehicleAppearanceAction.OpenAppSettings -> {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                    )
                }
                else -> controller.dispatch(action)
            }
        }
    }
    // Runs once for each controller instance.
    LaunchedEffect(controller) { controller.initialize() }
    // Runs again whenever hasMembership changes, keeping the controller in step with the caller.
    LaunchedEffect(controller, hasMembership) { controller.updateMembership(hasMembership) }
    LaunchedEffect(controller, renderer) {
        // Only production renderers expose status updates. For other renderers, or when the flow
        // is null, the effect ends at once. Collection is cancelled when the controller or
        // renderer changes.
        val productionRenderer = renderer as? ProductionVehicleRenderer ?: return@LaunchedEffect
        val statusUpdates = productionRenderer.statusUpdates ?: return@LaunchedEffect
        statusUpdates.collect {
            controller.onRendererStatusChanged()
        }
    }
    // Ties the controller to the host lifecycle: start and stop follow ON_START and ON_STOP, and
    // ON_DESTROY closes it.
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> controller.onStart()
                Lifecycle.Event.ON_STOP -> controller.onStop()
                Lifecycle.Event.ON_DESTROY -> controller.close()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.onStart()
        // Leaving composition or changing a key stops and closes the old controller, so a replaced
        // controller does not keep running.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            controller.onStop()
            controller.close()
        }
    }
    VehicleAppearanceFeatureScreen(
        state = state,
        onBack = onBack,
        onAiWrap = onAiWrap,
        onAction = dispatchAction,
        modifier = modifier,
        rendererContent = renderer?.let { renderer ->
            @Composable { rendererModifier: Modifier, scale: Float, onInteractionStart: (() -> Unit)? ->
                when (renderer) {
                    is ProductionVehicleRenderer -> {
                        // SideEffect pushes the current scale to the renderer after each
                        // successful composition instead of during composition.
                        SideEffect { renderer.setPresentationScale(scale) }
                        renderer.Content(rendererModifier, onInteractionStart)
                    }
                    else -> renderer.Content(modifier = rendererModifier)
                }
            }
        },
        rendererManagesSnapshot = renderer is ProductionVehicleRenderer,
        landscapeRequested = landscapeRequested,
        onLandscapeRequestedChange = onLandscapeRequestedChange,
    )
}

/**
 * A null renderer or a missing status counts as UNAVAILABLE.
 */
internal fun VehicleAppearanceRenderer?.statusPhase(): VehicleRenderPhase =
    when (this?.status?.availability) {
        VehicleAppearanceRendererAvailability.READY -> VehicleRenderPhase.READY
        VehicleAppearanceRendererAvailability.PREPARING -> VehicleRenderPhase.PREPARING
        VehicleAppearanceRendererAvailability.ERROR -> VehicleRenderPhase.ERROR
        VehicleAppearanceRendererAvailability.UNAVAILABLE, null -> VehicleRenderPhase.UNAVAILABLE
    }

/**
 * A message supplied by the renderer wins. Otherwise a default is chosen by availability, and
 * READY gives no message.
 */
internal fun VehicleAppearanceRenderer?.statusMessage(): String? =
    this?.status?.message ?: when (this?.status?.availability) {
        VehicleAppearanceRendererAvailability.PREPARING -> "正在准备车辆模型"
        VehicleAppearanceRendererAvailability.ERROR -> "车辆模型加载失败"
        VehicleAppearanceRendererAvailability.READY -> null
        VehicleAppearanceRendererAvailability.UNAVAILABLE, null ->
            "正式 3D 渲染器尚未接入；静态图仅用于占位，不能应用外观"
    }

/**
 * While a save is in progress, every action except OpenMembership and OpenAppSettings is blocked.
 */
internal fun VehicleAppearanceAction.blocksWhileSaving(): Boolean =
    this != VehicleAppearanceAction.OpenMembership && this != VehicleAppearanceAction.OpenAppSettings

/**
 * associateBy keeps the last wrap for each id but leaves it in the position where that id first
 * appeared. For example, featured [A1, B] and favourites [A2, C] give [A2, B, C].
 */
internal fun mergeWraps(
    featured: List<VehicleWrap>,
    favourites: List<VehicleWrap>,
): List<VehicleWrap> = (featured + favourites).associateBy { it.id }.values.toList()
