/*
 * Drives a vehicle appearance screen: it keeps one VehicleAppearanceUiState in a StateFlow and
 * turns UI actions, lifecycle calls and renderer status changes into new states and renderer
 * calls. Paint choices are rendered at once. Wrap choices go through a catalog load, then a
 * per-wrap download, and are shown only once a prepared wrap matches the current template and
 * asset version. Repository and renderer work runs in coroutines launched on the given scope;
 * catalogGeneration and the closed flag let late results be dropped. Call initialize once before
 * dispatching actions, and call close when done.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleWrap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class VehicleAppearanceController(
    private val templateId: String?,
    initialHasMembership: Boolean,
    private val repository: VehicleAppearanceFeatureRepository?,
    private val renderer: VehicleAppearanceRenderer?,
    private val scope: CoroutineScope,
    private val onOpenMembership: () -> Unit,
    internal val onApplied: (VehicleAppearanceSelection) -> Unit,
) {
    /**
     * The initial model list, selected model and render status come from the renderer, and the
     * model fields are filled only when it is a ProductionVehicleRenderer. persistenceAvailable
     * only records whether a repository was supplied.
     */
    internal val mutableState = MutableStateFlow(
        VehicleAppearanceUiState(
            modelAssets = (renderer as? ProductionVehicleRenderer)?.modelAssets.orEmpty(),
            selectedModelAssetId = (renderer as? ProductionVehicleRenderer)?.currentModelId,
            renderPhase = renderer.statusPhase(),
            renderMessage = renderer.statusMessage(),
            hasMembership = initialHasMembership,
            persistenceAvailable = repository != null,
        ),
    )
    val state: StateFlow<VehicleAppearanceUiState> = mutableState.asStateFlow()

    // Bumped on every new catalog load and on close so stale results can be discarded.
    internal var catalogGeneration = 0L
    /**
     * Makes initialize run at most once, even if it is called again.
     */
    private var initialized = false
    /**
     * Once set by close, initialize, dispatch, onStart and the renderer callbacks do nothing.
     */
    internal var closed = false

    /**
     * Restores the saved selection into state first and then starts the default catalog load, so
     * the first catalog request sees the restored wrap id.
     */
    suspend fun initialize() {
        if (initialized || closed) return
        initialized = true
        refreshRendererStatus()
        // Without a repository, the screen still gets a paint preview, but no saved selection and
        // no catalog.
        val repository = repository ?: run {
            mutableState.value = mutableState.value.copy(
                phase = AppearanceContentPhase.ERROR,
                errorMessage = "Android 车辆外观 Repository 尚未接入",
            )
            renderCurrentPreview()
            return
        }
        // The overload that takes the repository runs in its own coroutine, concurrently with the
        // saved-selection read below.
        scope.launch { initialize(repository) }
        // A failure here is kept only to set the transient message below, and in that case the
        // saved selection is treated as absent.
        val savedResult = runCatching { repository.savedSelection() }
        val saved = savedResult.getOrNull()
        if (saved != null) {
            val prepared = saved.retainedWrap
            // Factory mode is restored only when the saved colour equals a factory paint's argb
            // exactly; otherwise the same colour comes back as a custom paint and the previous
            // factory id is kept.
            val matchedFactory = mutableState.value.factoryPaints.firstOrNull { it.argb == saved.selection.paintColorArgb }
            mutableState.value = mutableState.value.copy(
                paintMode = if (matchedFactory == null) {
                    PaintSelectionMode.CUSTOM
                } else {
                    PaintSelectionMode.FACTORY
                },
                selectedFactoryPaintId = matchedFactory?.id ?: mutableState.value.selectedFactoryPaintId,
                customPaintArgb = saved.selection.paintColorArgb,
                thumbnailPaths = prepared?.let { wrap ->
                    repository.cachedThumbnailPath(wrap)
                        ?.let { thumbnailPath -> mapOf(wrap.id to thumbnailPath) }
                }.orEmpty(),
                currentSelection = saved.selection,
                wraps = prepared?.let(::listOf).orEmpty(),
                selectedWrapId = prepared?.id,
            )
        }
        // With a retained wrap there is no prepared entry yet, so renderCurrentPreview would draw
        // nothing; the paint preview is drawn only when no wrap was restored.
        if (saved?.retainedWrap == null) renderCurrentPreview()
        // A missing template blocks only the wrap catalog, so paint previews keep working.
        if (selectedTemplateId() == null) {
            mutableState.value = mutableState.value.copy(
                phase = AppearanceContentPhase.ERROR,
                errorMessage = "当前车型缺少车衣模板，颜色预览仍可使用，远端车衣目录不可用",
                transientMessage = if (savedResult.exceptionOrNull() != null) {
                    "保存的车辆外观加载失败"
                } else {
                    null
                },
            )
            return
        }
        // selectCategory is false, so the selected category and any restored wrap are left as they
        // are while the default list loads.
        loadCategory("system-wraps", selectCategory = false)
    }

    fun updateMembership(hasMembership: Boolean) {
        mutableState.value = mutableState.value.copy(hasMembership = hasMembership)
    }

    fun updatePhotoPermission(granted: Boolean) {
        mutableState.value = mutableState.value.copy(
            photoPermission = if (granted) {
                PhotoAddPermissionState.GRANTED
            } else {
                PhotoAddPermissionState.DENIED
            },
        )
    }

    /**
     * The renderer reports status changes through this method; the preview is redrawn only once
     * the renderer reaches READY.
     */
    fun onRendererStatusChanged() {
        if (closed) return
        refreshRendererStatus()
        if (mutableState.value.renderPhase == VehicleRenderPhase.READY) renderCurrentPreview()
    }

    fun onStart() {
        if (closed) return
        renderer?.activate()
        refreshRendererStatus()
        if (mutableState.value.renderPhase == VehicleRenderPhase.READY) renderCurrentPreview()
    }

    fun onStop() {
        renderer?.deactivate()
    }

    /**
     * Bumping the generation makes any catalog load still in flight discard its result.
     */
    fun close() {
        if (closed) return
        closed = true
        catalogGeneration += 1
        renderer?.release()
    }

    fun dispatch(action: VehicleAppearanceAction) {
        if (closed) return
        // Only actions for which blocksWhileSaving returns true are dropped during a save; the
        // rest still run.
        if (
            mutableState.value.savePhase == AppearanceSavePhase.SAVING &&
            action.blocksWhileSaving()
        ) {
            return
        }
        when (action) {
            VehicleAppearanceAction.Retry -> {
                // This reloads the selected category, or else the default list. selectCategory
                // stays false when no category is chosen, so colour mode is kept.
                loadCategory(
                    categoryId = mutableState.value.selectedWrapCategoryId ?: "system-wraps",
                    selectCategory = mutableState.value.selectedWrapCategoryId != null,
                    forceRefresh = true,
                )
            }
            is VehicleAppearanceAction.SelectWrapCategory -> {
                val category = action.category
                // A null category means going back to colour mode. customPaintArgb holds the
                // factory colour too, so the last chosen paint is shown again.
                if (category == null) {
                    mutableState.value = mutableState.value.copy(
                        selectedWrapCategoryId = null,
                        selectedWrapId = null,
                        transientMessage = null,
                    )
                    showPaint(mutableState.value.customPaintArgb)
                    return
                }
                loadCategory(category, selectCategory = true)
            }
            VehicleAppearanceAction.OpenCustomPaintPicker -> Unit
            is VehicleAppearanceAction.SelectCustomPaint -> {
                mutableState.value = mutableState.value.copy(
                    paintMode = PaintSelectionMode.CUSTOM,
                    customPaintArgb = action.argb,
                    selectedWrapCategoryId = null,
                    selectedWrapId = null,
                    transientMessage = null,
                )
                showPaint(action.argb)
            }
            is VehicleAppearanceAction.SelectFactoryPaint -> {
                // An unknown paint id is ignored and leaves state unchanged.
                val paint = mutableState.value.factoryPaints.firstOrNull { it.id == action.paintId } ?: return
                mutableState.value = mutableState.value.copy(
                    paintMode = PaintSelectionMode.FACTORY,
                    selectedFactoryPaintId = paint.id,
                    customPaintArgb = paint.argb,
                    selectedWrapCategoryId = null,
                    selectedWrapId = null,
                    transientMessage = null,
                )
                showPaint(paint.argb)
            }
            is VehicleAppearanceAction.SelectPaintMode -> Unit
            is VehicleAppearanceAction.SelectWrap -> selectWrap(action.wrapId)
            is VehicleAppearanceAction.DownloadWrap -> prepareWrap(action.wrapId)
            is VehicleAppearanceAction.RetryWrapDownload -> prepareWrap(action.wrapId)
            VehicleAppearanceAction.LoadMoreWraps -> loadMore()
            VehicleAppearanceAction.RetryWrapPage -> loadMore()
            VehicleAppearanceAction.ApplySelection -> applySelection()
            is VehicleAppearanceAction.SaveWrapToPhotos -> exportWrap(action.wrapId)
            VehicleAppearanceAction.OpenMembership -> onOpenMembership()
            VehicleAppearanceAction.OpenAppSettings -> Unit
            VehicleAppearanceAction.RetryRenderer -> {
                // If a wrap is selected, prepareWrap shows it when it is already prepared or
                // downloads it again; otherwise the current paint is shown.
                val rendererInstance = renderer as? ProductionVehicleRenderer
                rendererInstance?.retry()
                renderer?.activate()
                refreshRendererStatus()
                if (mutableState.value.renderPhase == VehicleRenderPhase.READY) {
                    mutableState.value.selectedWrapId?.let(::prepareWrap)
                        ?: showPaint(mutableState.value.customPaintArgb)
                }
            }
            is VehicleAppearanceAction.SelectModel -> {
                val rendererInstance = renderer as? ProductionVehicleRenderer ?: return
                // The template can come from the renderer's current model, so selecting a model
                // may change it; it is read before and after selectModel to find out.
                val previousTemplateId = selectedTemplateId()
                rendererInstance.selectModel(action.assetId)
                mutableState.value = mutableState.value.copy(
                    selectedModelAssetId = action.assetId,
                    savePhase = AppearanceSavePhase.IDLE,
                )
                // Downloads, thumbnails and prepared wraps belong to the old template, so they are
                // cleared before the catalog is loaded again for the new one.
                if (previousTemplateId != selectedTemplateId()) {
                    mutableState.value = mutableState.value.copy(
                        wraps = emptyList(),
                        selectedWrapId = null,
                        downloads = emptyMap(),
                        thumbnailPaths = emptyMap(),
                        preparedWraps = emptyMap(),
                    )
                    loadCategory(
                        categoryId = mutableState.value.selectedWrapCategoryId ?: "system-wraps",
                        selectCategory = mutableState.value.selectedWrapCategoryId != null,
                    )
                }
                refreshRendererStatus()
            }
        }
    }

    /**
     * Each call takes a new generation and starts from a fresh page, because the cursor is reset
     * to null. The coroutine can then tell whether a newer load started after it.
     */
    private fun loadCategory(
        categoryId: String,
        selectCategory: Boolean,
        forceRefresh: Boolean = false,
    ) {
        val repository = repository ?: return
        val templateId = selectedTemplateId() ?: return
        val generation = ++catalogGeneration
        // Only switching to a different category drops the selected wrap. For example, reloading
        // the selected category "a" keeps the wrap id, though the wrap list is still emptied.
        val clearsWrapSelection = selectCategory && mutableState.value.selectedWrapCategoryId != categoryId
        mutableState.value = mutableState.value.copy(
            phase = AppearanceContentPhase.LOADING,
            errorMessage = null,
            selectedWrapCategoryId = if (selectCategory) categoryId else mutableState.value.selectedWrapCategoryId,
            wraps = if (selectCategory) emptyList() else mutableState.value.wraps,
            selectedWrapId = if (clearsWrapSelection) null else mutableState.value.selectedWrapId,
            nextWrapCursor = null,
            wrapPaginationError = null,
            transientMessage = null,
        )
        // Dropping the wrap selection also drops the wrap preview, so the car goes back to the
        // current paint.
        if (clearsWrapSelection) showPaint(mutableState.value.customPaintArgb)
        scope.launch {
            loadCategoryCatalog(
                repository,
                templateId,
                categoryId,
                forceRefresh,
                generation,
            )
        }
    }

    /**
     * Nothing happens without a selected category and a next cursor, or while a page is already
     * loading.
     */
    private fun loadMore() {
        val state = mutableState.value
        val categoryId = state.selectedWrapCategoryId ?: return
        val cursor = state.nextWrapCursor ?: return
        if (state.loadingMoreWraps) return
        val repository = repository ?: return
        val templateId = selectedTemplateId() ?: return
        // The generation is read, not bumped, so a category load started later invalidates this
        // page result.
        val generation = catalogGeneration
        mutableState.value = state.copy(
            loadingMoreWraps = true,
            wrapPaginationError = null,
        )
        scope.launch {
            loadMoreCatalog(
                repository,
                templateId,
                categoryId,
                cursor,
                generation,
            )
        }
    }

    /**
     * Choosing a wrap resets the save phase; passing null clears the selection without redrawing.
     */
    private fun selectWrap(wrapId: String?) {
        mutableState.value = mutableState.value.copy(
            selectedWrapId = wrapId,
            savePhase = AppearanceSavePhase.IDLE,
            transientMessage = null,
        )
        wrapId?.let(::prepareWrap)
    }

    /**
     * The early returns mean an unknown wrap, or a missing repository or template, is ignored.
     */
    internal fun prepareWrap(wrapId: String) {
        val repository = repository ?: return
        val templateId = selectedTemplateId() ?: return
        val wrap = mutableState.value.wraps.firstOrNull { it.id == wrapId } ?: return
        val prepared = mutableState.value.preparedWraps[wrapId]
        // A cached preparation is reused only if it matches both the current template and the
        // catalog's asset version; a newer assetVersion forces a new download.
        if (prepared != null && prepared.templateId == templateId && prepared.assetVersion == wrap.assetVersion) {
            showPreparedWrapIfSelected(prepared)
            return
        }
        // Downloading is recorded before the coroutine starts, so repeated taps on the same wrap
        // start only one download.
        if (mutableState.value.downloads[wrapId] is AssetDownloadState.Downloading) return
        mutableState.value = mutableState.value.copy(
            downloads = mutableState.value.downloads + (wrapId to AssetDownloadState.Downloading(null)),
        )
        scope.launch {
            prepareWrapDownload(
                repository,
                wrap,
                templateId,
                wrapId,
            )
        }
    }

    private fun showPaint(argb: Long) {
        val rendererInstance = renderer ?: return
        // If the renderer is not ready, only the status is refreshed, and onRendererStatusChanged
        // draws the preview once it becomes READY.
        if (rendererInstance.status.availability != VehicleAppearanceRendererAvailability.READY) {
            refreshRendererStatus()
            return
        }
        scope.launch {
            runRendererCall { showPaintOnRenderer(rendererInstance, argb) }
        }
    }

    private fun renderCurrentPreview() {
        val state = mutableState.value
        val prepared = state.selectedWrapId
            ?.let(state.preparedWraps::get)
            ?.takeIf { it.templateId == selectedTemplateId() }
            ?.takeIf { prepared ->
                val wrap = state.wraps.firstOrNull { it.id == prepared.wrapId }
                wrap?.assetVersion == prepared.assetVersion
            }
        // A selected wrap without a valid preparation draws nothing, instead of falling back to
        // paint.
        if (state.selectedWrapId != null && prepared == null) return
        if (prepared != null) {
            showPreparedWrapIfSelected(prepared)
        } else {
            showPaint(state.customPaintArgb)
        }
    }

    /**
     * It is called after asynchronous downloads, so it checks again that this wrap is still
     * selected, the template is the same and the catalog version still matches; otherwise a late
     * result is dropped.
     */
    internal fun showPreparedWrapIfSelected(prepared: PreparedVehicleWrap) {
        if (mutableState.value.selectedWrapId != prepared.wrapId ||
            prepared.templateId != selectedTemplateId()
        ) return
        val wrap = mutableState.value.wraps.firstOrNull { it.id == prepared.wrapId }
        if (wrap?.assetVersion != prepared.assetVersion) return
        val rendererInstance = renderer ?: return
        if (rendererInstance.status.availability != VehicleAppearanceRendererAvailability.READY) {
            refreshRendererStatus()
            return
        }
        scope.launch {
            runRendererCall { showPreparedWrapOnRenderer(rendererInstance, prepared) }
        }
    }

    /**
     * Returns whether the call succeeded. Cancellation is rethrown so coroutine cancellation still
     * works, and any other exception is turned into a render ERROR state.
     */
    internal suspend fun runRendererCall(block: suspend () -> Unit): Boolean {
        try {
            block()
            refreshRendererStatus()
            return true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(
                renderPhase = VehicleRenderPhase.ERROR,
                renderMessage = error.message ?: "车辆模型渲染失败",
            )
            return false
        }
    }

    /**
     * repositoryAvailable is passed as true because a null repository has already returned. Colour
     * mode means no wrap category is selected.
     */
    private fun applySelection() {
        val state = mutableState.value
        val repository = repository ?: return
        val rendererInstance = renderer
        val wrap = state.wraps.firstOrNull { it.id == state.selectedWrapId }
        val prepared = wrap?.let { state.preparedWraps[it.id] }
        val canApply = VehicleAppearancePolicy.canApply(
            repositoryAvailable = true,
            rendererReady = rendererInstance?.status?.availability ==
                VehicleAppearanceRendererAvailability.READY,
            selectedWrap = wrap,
            preparedWrap = prepared,
            colorMode = state.selectedWrapCategoryId == null,
            busy = state.savePhase == AppearanceSavePhase.SAVING,
        )
        if (!canApply) return
        // SAVING is set before the launch, so actions that block during a save are refused at
        // once. The coroutine gets the state captured before this change.
        mutableState.value = state.copy(
            savePhase = AppearanceSavePhase.SAVING,
            saveErrorMessage = null,
            transientMessage = null,
        )
        val attempt = AnalyticsAttempt(
            event = "vehicle_appearance_operation",
            attributes = mapOf(
                "operation" to "apply",
                "category" to if (state.selectedWrapCategoryId == null) "paint" else "wrap",
            ),
        )
        scope.launch {
            applySelection(
                state,
                repository,
                wrap,
                prepared,
                attempt,
                rendererInstance,
            )
        }
    }

    /**
     * The renderer's template wins over the constructor value, which is used only when the
     * renderer gives null; a blank result from either counts as no template.
     */
    internal fun selectedTemplateId(): String? =
        ((renderer as? ProductionVehicleRenderer)?.currentTemplateId ?: templateId)?.takeIf(String::isNotBlank)

    private fun exportWrap(wrapId: String) {
        val state = mutableState.value
        if (closed || state.savePhase == AppearanceSavePhase.SAVING) return
        val repository = repository ?: return
        val wrap = state.wraps.firstOrNull { it.id == wrapId } ?: return
        val prepared = state.preparedWraps[wrapId]
        // An unprepared wrap starts its download instead of being exported, so the export has to
        // be requested again after it finishes.
        if (prepared == null) {
            prepareWrap(wrapId)
            return
        }
        mutableState.value = state.copy(
            savePhase = AppearanceSavePhase.SAVING,
            saveErrorMessage = null,
            transientMessage = null,
        )
        scope.launch {
            exportWrap(repository, wrap, prepared)
        }
    }

    private fun refreshRendererStatus() {
        mutableState.value = mutableState.value.copy(
            renderPhase = renderer.statusPhase(),
            renderMessage = renderer.statusMessage(),
        )
    }

    /**
     * Wraps whose thumbnail is already cached are skipped, and a failed thumbnail preparation
     * leaves that wrap without one.
     */
    internal fun loadThumbnails(wraps: List<VehicleWrap>) {
        val repository = repository ?: return
        wraps.forEach { wrap ->
            if (repository.cachedThumbnailPath(wrap) != null) return@forEach
            scope.launch {
                val path = runCatching { repository.prepareThumbnail(wrap) }.getOrNull() ?: return@launch
                // The path is dropped if the controller closed meanwhile or the list no longer has
                // this wrap with the same asset version.
                if (closed || mutableState.value.wraps
                    .none { it.id == wrap.id && it.assetVersion == wrap.assetVersion }
                ) return@launch
                mutableState.value = mutableState.value.copy(
                    thumbnailPaths = mutableState.value.thumbnailPaths + (wrap.id to path),
                )
            }
        }
    }

}
