/*
 * Keeps AI vehicle-wrap generation tasks for one account and vehicle, mixing server calls made
 * through TeslaApiExecutor with local SharedPreferences state. Keys built from the environment and
 * account hold several pieces of local state: the in-flight create request, the selected task and
 * its snapshot, a minimized "floating" task, and the ids saved to the gallery whose saved state
 * the server has not yet confirmed. Every server reply passes through asAiWrapJson, and each task
 * object is parsed by rootTask. Images are fetched over HTTPS with a size cap and checked for
 * format and dimensions. The vehicle is checked again before anything is written, and files are
 * written to a temp file and then renamed into place.
 */
package com.telnovel.tesla.app

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.telnovel.tesla.model.VehicleWrap
import com.telnovel.tesla.model.VehicleWrapAccess
import com.telnovel.tesla.network.DeviceAuthCanonicalizer
import com.telnovel.tesla.network.HttpResponse
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * currentVehicle is a callback that is evaluated again on every check, so a vehicle switch that
 * happens while a suspend call is waiting is still noticed.
 */
internal class AiWrapRepository(
    private val context: Context,
    private val client: TeslaApiExecutor,
    private val accountKey: String,
    val vin: String,
    private val currentVehicle: () -> Boolean
) {
    /**
     * The environment name is part of every preference key and every directory, so tasks from
     * different servers are never mixed.
     */
    private val environment = ApiServerSelection.environmentName(context)
    private val pending = context.getSharedPreferences("ai_wrap_pending", Context.MODE_PRIVATE)
    /**
     * The pending request is stored under this bare key, and the other entries add the suffixes
     * .floating, .task, .taskSnapshot and .saved.
     */
    private val pendingKey = "$environment.$accountKey"
    // Ids of tasks saved locally whose saved state is not yet confirmed by the server.
    private val savedKey = "$pendingKey.saved"
    /**
     * Accepts exactly 17 characters from digits and uppercase letters, excluding I, O and Q.
     */
    val hasVehicle = vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))
    /**
     * On collection, the current floating snapshot is emitted at once, then again each time the
     * floating key changes. Consecutive equal values are dropped. The listener is unregistered
     * when the collector stops.
     */
    val floatingTaskUpdates: Flow<AiWrapTask?> =
        callbackFlow<AiWrapTask?> {
            val listener =
                SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key == "$pendingKey.floating") trySend(floatingTaskSnapshot())
                }
            pending.registerOnSharedPreferenceChangeListener(listener)
            trySend(floatingTaskSnapshot())
            awaitClose { pending.unregisterOnSharedPreferenceChangeListener(listener) }
        }.distinctUntilChanged()

    fun isCurrentVehicle(): Boolean = hasVehicle && currentVehicle()

    /**
     * The vehicle is checked both before and after the network call, because the selection can
     * change while the call is suspended. Returns the template id picked by
     * aiWrapVehicleCapabilities.
     */
    suspend fun eligibleTemplate(): String {
        if (!hasVehicle) error("请先在车辆管理中选择车辆")
        if (!isCurrentVehicle()) error("车辆状态已变化，请重试")
        val value = client.execute(TeslaEndpoints.vehicleWrapCapabilities, mapOf("vin" to vin)).asAiWrapJson()
        if (!isCurrentVehicle()) error("车辆状态已变化，请重试")
        return aiWrapVehicleCapabilities(value, vin)
    }

    /**
     * Corrupt JSON or an invalid id gives null rather than an exception. A stored task with a
     * blank stage also counts as no task.
     */
    fun floatingTaskSnapshot(): AiWrapTask? = runCatching {
        pending.getString("$pendingKey.floating", null)?.let { JSONObject(it).rootTask().takeIf { task -> task.stage.isNotBlank() } }
    }.getOrNull()

    /**
     * Only active tasks can be minimized. The task is also recorded as the selected task, so that
     * reopening can restore it.
     */
    fun minimizeTask(task: AiWrapTask) {
        if (!task.active) return
        rememberTaskSnapshot(task)
        pending.edit().putString("$pendingKey.floating", task.restoreSnapshot().toString()).apply()
    }

    /**
     * Ignores updates for any task other than the one currently minimized, so another task cannot
     * overwrite it.
     */
    fun updateFloatingTask(task: AiWrapTask) {
        if (floatingTaskSnapshot()?.id != task.id) return
        pending.edit().putString("$pendingKey.floating", task.restoreSnapshot().toString()).apply()
    }

    fun clearFloatingTask(id: String) {
        if (floatingTaskSnapshot()?.id == id) pending.edit().remove("$pendingKey.floating").apply()
    }

    fun selectedTaskId(): String? = pending.getString("$pendingKey.task", null)

    /**
     * The old snapshot is removed because it belongs to the previously selected id. Passing a null
     * id removes the task key.
     */
    fun rememberTask(id: String?) {
        pending.edit().putString("$pendingKey.task", id).remove("$pendingKey.taskSnapshot").apply()
    }

    /**
     * A snapshot whose id no longer matches the selected id is treated as absent.
     */
    fun selectedTaskSnapshot(): AiWrapTask? = runCatching {
        pending.getString("$pendingKey.taskSnapshot", null)?.let { value ->
            JSONObject(value).rootTask().takeIf { it.id == selectedTaskId() && it.stage.isNotBlank() }
        }
    }.getOrNull()

    fun rememberTaskSnapshot(task: AiWrapTask?) {
        pending.edit().putString("$pendingKey.task", task?.id).putString("$pendingKey.taskSnapshot", task?.restoreSnapshot()?.toString()).apply()
    }

    /**
     * If requestId or keyword is missing, an exception is thrown and the result is null. If
     * templateId or vin is absent, it reads as an empty string.
     */
    internal fun pendingRequest(): AiWrapPending? = runCatching {
        pending.getString(pendingKey, null)?.let {
            val value = JSONObject(it)
            AiWrapPending(
                value.getString("requestId"),
                value.getString("keyword"),
                value.optString("templateId"),
                value.optString("vin")
            )
        }
    }.getOrNull()

    /**
     * The random requestId is stored before create is called. A later jobs listing can then be
     * matched back to this request by selectAiWrapTask. This replaces any earlier pending request.
     */
    internal fun beginRequest(keyword: String): AiWrapPending {
        require(hasVehicle) { "请先在车辆管理中选择车辆" }
        val request = AiWrapPending(UUID.randomUUID().toString(), keyword, vin = vin)
        pending.edit()
            .putString(pendingKey, JSONObject().put("requestId", request.requestId).put("keyword", keyword).put("vin", request.vin).toString())
            .apply()
        return request
    }

    /**
     * Only the matching request is cleared, so a newer request started in the meantime is kept.
     */
    fun clearPending(requestId: String) {
        if (pendingRequest()?.requestId == requestId) pending.edit().remove(pendingKey).apply()
    }

    suspend fun catalog(): AiWrapCatalog {
        val value = client.execute(TeslaEndpoints.aiWrapCatalog).asAiWrapJson()
        val models = value.optJSONArray("models") ?: error("车型目录暂不可用")
        return AiWrapCatalog((0 until models.length()).map {
            models.getJSONObject(it).let { model -> AiWrapModel(model.getString("id"), model.getString("name")) }
        }, value.quota())
    }

    internal suspend fun jobs(): AiWrapJobs {
        val value = client.execute(TeslaEndpoints.aiWrapJobs).asAiWrapJson()
        val jobs = value.optJSONArray("jobs") ?: error("任务记录暂不可用")
        return AiWrapJobs((0 until jobs.length()).map { jobs.getJSONObject(it).rootTask() }, value.quota())
    }

    /**
     * Sends vin when it is present and templateId otherwise. For example, a blank vin with
     * templateId "m3" sends templateId "m3".
     */
    internal suspend fun create(input: AiWrapPending): AiWrapTask {
        val body =
            JSONObject()
                .put("keyword", input.keyword)
                .put("requestId", input.requestId)
                .put(if (input.vin.isNotBlank()) "vin" else "templateId", if (input.vin.isNotBlank()) input.vin else input.templateId)
        val value = client.execute(TeslaEndpoints.aiWrapCreate, body = body.toString()).asAiWrapJson()
        return value.getJSONObject("task").rootTask()
    }

    suspend fun detail(id: String): AiWrapTask {
        val value = client.execute(TeslaEndpoints.aiWrapDetail(id)).asAiWrapJson()
        return value.getJSONObject("task").rootTask()
    }

    suspend fun markSaved(id: String): AiWrapTask {
        val value = client.execute(TeslaEndpoints.aiWrapSaved(id), body = "{}").asAiWrapJson()
        return value.getJSONObject("task").rootTask()
    }

    /**
     * Iterates over a copy of the set. After each success the set is read again and the id
     * removed. Cancellation is rethrown so the coroutine stops, and any other failure is skipped.
     */
    suspend fun syncPendingSaved() {
        pending.getStringSet(savedKey, emptySet()).orEmpty().toList().forEach { id ->
            try {
                markSaved(id)
                pending.edit().putStringSet(savedKey, pending.getStringSet(savedKey, emptySet()).orEmpty().toMutableSet().apply { remove(id) }).apply()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Left in the set so the next sync retries it.
            }
        }
    }

    /**
     * Requires more than 32 bytes, "RIFF" at bytes 0–3 and "WEBP" at bytes 8–11. It then decodes
     * only the bounds, with no pixel allocation, and each side must be between 128 and 2048.
     */
    suspend fun preview(task: AiWrapTask): File = withContext(Dispatchers.IO) {
        require(task.complete) { "图片尚未生成完成" }
        val bytes = download(task.imageUrl, 2_000_000)
        require(bytes.size > 32 && bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray(Charsets.UTF_8)) && bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray(Charsets.UTF_8))) { "车衣预览图格式无效" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth in 128..2_048 && bounds.outHeight in 128..2_048) { "车衣预览图尺寸无效" }
        // The check runs after the slow download and before touching disk, so a cancelled call or
        // a switched vehicle writes nothing.
        currentCoroutineContext().ensureActive()
        check(isCurrentVehicle()) { "车辆状态已变化，请重试" }
        val directory = File(context.cacheDir, "ai-wrap/$environment/$accountKey").apply { mkdirs() }
        val output = File(directory, "${task.id}.webp")
        // The temp file lives in the target directory, so the rename stays within one filesystem.
        // The finally block deletes the temp file if the rename failed. After a successful rename,
        // the temp file no longer exists.
        val temporary = File.createTempFile("wrap-", ".tmp", directory)
        try {
            temporary.writeBytes(bytes)
            check(temporary.renameTo(output)) { "无法保存车衣预览" }
            output
        } finally {
            temporary.delete()
        }
    }

    /**
     * Fetches the task again instead of trusting the argument, so the download URL is current. The
     * template must still match the requested task.
     */
    suspend fun prepareApplication(task: AiWrapTask): Pair<VehicleWrap, PreparedVehicleWrap> = withContext(Dispatchers.IO) {
        val current = detail(task.id)
        require(current.id == task.id && current.templateId == task.templateId) { "车衣与当前车型不匹配" }
        val bytes = current.originalTexture()
        currentCoroutineContext().ensureActive()
        check(isCurrentVehicle()) { "车辆状态已变化，请重试" }
        val directory = File(context.filesDir, "ai-wrap/$environment/$accountKey").apply { mkdirs() }
        // The content hash is part of the file name, so two different textures for the same task
        // never share a path.
        val digest = DeviceAuthCanonicalizer.sha256Hex(bytes)
        val texture = File(directory, "${task.id}-$digest.png")
        val temporary = File.createTempFile("wrap-", ".tmp", directory)
        try {
            temporary.writeBytes(bytes)
            check(temporary.renameTo(texture)) { "无法保存应用车衣" }
        } finally {
            temporary.delete()
        }
        // The id is prefixed with ai-wrap-, access is FREE, and the task id is passed along with
        // the task's template.
        val wrap = VehicleWrap("ai-wrap-${task.id}", current.keyword, "AI 定制", current.imageUrl, "", task.templateId, VehicleWrapAccess.FREE, task.id)
        val path = texture.absolutePath
        // The same local texture path fills both path positions of the prepared wrap.
        wrap to PreparedVehicleWrap(wrap.id, task.templateId, path, path, null, wrap.assetVersion)
    }

    /**
     * Allows between 32 and 999,999 bytes, which is stricter than the 2,000,000-byte download cap,
     * and the image must be exactly 1024×1024.
     */
    private fun AiWrapTask.originalTexture(): ByteArray {
        require(complete && downloadUrl.isNotBlank()) { "图片尚不能保存" }
        val bytes = download(downloadUrl, 2_000_000)
        // Must carry the PNG file signature.
        require(bytes.size in 32..<1_000_000 && bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 0x0D, 0x0A, 0x1A, 0x0A))) { "成品图片格式无效" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth == 1024 && bounds.outHeight == 1024) { "成品图片尺寸无效" }
        return bytes
    }

    /**
     * The id is added to the saved set before markSaved is called. If the confirmation fails,
     * syncPendingSaved retries it later. The result reports whether the server confirmed.
     */
    suspend fun saveOriginal(task: AiWrapTask): AiWrapSaveResult = withContext(Dispatchers.IO) {
        val bytes = detail(task.id).originalTexture()
        val name = "maodou-ai-wrap-${task.id}.png"
        val values =
            ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // On API 29 and later, the entry goes into a Pictures subfolder with IS_PENDING
                // set to 1. It is cleared to 0 after the bytes are written, so the partial image
                // stays hidden until then.
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/毛豆仪表盘")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
        val resolver = context.contentResolver
        // If insert returns null, requireNotNull throws before any bytes are written.
        val uri = requireNotNull(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
        try {
            resolver.openOutputStream(uri).use { requireNotNull(it).write(bytes) }
            if (Build.VERSION.SDK_INT >= 29) resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        } catch (error: Exception) {
            // If the write fails, the MediaStore row is removed before the error is rethrown, so
            // no empty entry is left behind.
            resolver.delete(uri, null, null)
            throw error
        }
        val saved = pending.getStringSet(savedKey, emptySet()).orEmpty().toMutableSet()
        saved += task.id
        pending.edit().putStringSet(savedKey, saved).apply()
        val confirmed = try {
            markSaved(task.id)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        // The set is read again before the id is removed, so ids added elsewhere in the meantime
        // are kept.
        if (confirmed) pending.edit().putStringSet(savedKey, pending.getStringSet(savedKey, emptySet()).orEmpty().toMutableSet().apply { remove(task.id) }).apply()
        AiWrapSaveResult(name, confirmed)
    }

    /**
     * Only https URLs are accepted. Redirects are not followed, so a 3xx reply fails the 200
     * check.
     */
    private fun download(url: String, limit: Int): ByteArray {
        require(url.startsWith("https://")) { "图片地址无效" }
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.instanceFollowRedirects = false
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "图片下载失败，请刷新任务后重试" }
            // When the length is unknown, contentLengthLong is -1 and passes this check. The loop
            // below then enforces the limit.
            require(connection.contentLengthLong <= limit) { "图片文件过大" }
            return connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // For example, with a limit of 2,000,000, 1,990,000 bytes already buffered
                        // and a read of 16,384 bytes, the total is 2,006,384. That exceeds the
                        // limit, so the download fails.
                        require(output.size() + read <= limit) { "图片文件过大" }
                        output.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }
}

const val AiWrapVehicleChanged = "\u8f66\u8f86\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5"
const val AiWrapVehicleMismatch = "\u8f66\u8863\u4e0e\u5f53\u524d\u8f66\u578b\u4e0d\u5339\u914d"

/**
 * vin must equal expectedVin, and authorized and eligible must be Boolean true; a string "true"
 * fails the equality. The reason field only chooses which error message is used. The result is the
 * non-blank templateId.
 */
fun aiWrapVehicleCapabilities(root: JSONObject, expectedVin: String): String {
  require(root.opt("vin") == expectedVin) { "\u8f66\u8f86\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" }
  require(root.opt("authorized") == true) { "\u5f53\u524d\u8d26\u53f7\u672a\u6388\u6743\u6b64\u8f66\u8f86" }

  val eligible = root.opt("eligible") == true
  val templateId = root.opt("templateId") as? String
  require(eligible) {
    if (root.optString("reason") == "custom_wrap_vehicle_configuration_unavailable") {
      "\u8f66\u8f86\u914d\u7f6e\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
    } else {
      "\u5f53\u524d\u8f66\u8f86\u6682\u4e0d\u652f\u6301\u5236\u4f5c\u8f66\u8863"
    }
  }

  return templateId?.takeIf(String::isNotBlank)
    ?: error("\u8f66\u8f86\u914d\u7f6e\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
}

/**
 * Returns the job matching the pending requestId first, then the selected id. Only if
 * restoreActive is true does it fall back to the first active job. For example, a null
 * pendingRequestId skips straight to the selected-id match.
 */
fun selectAiWrapTask(
  jobs: List<AiWrapTask>,
  pendingRequestId: String?,
  selectedId: String?,
  restoreActive: Boolean,
): AiWrapTask? =
  jobs.firstOrNull { job -> pendingRequestId != null && job.requestId == pendingRequestId }
    ?: jobs.firstOrNull { job -> job.id == selectedId }
    ?: jobs.firstOrNull(AiWrapTask::active).takeIf { restoreActive }

/**
 * A non-2xx status, unparsable JSON, or an ok field that is not true all throw AiWrapApiException.
 * The message comes from message, then from error, then from a fixed default. The text "null" is
 * skipped, since optString renders a JSON null that way.
 */
internal fun HttpResponse.asAiWrapJson(): JSONObject {
  val parsed = runCatching { JSONObject(bodyUtf8) }.getOrNull()
  if (statusCode !in 200..299 || parsed?.optBoolean("ok", false) != true) {
    throw AiWrapApiException(
      statusCode = statusCode,
      message = parsed?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
        ?: parsed?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
        ?: "AI \u5236\u4f5c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
    )
  }
  // If no exception was thrown above, ok was true, which means parsing succeeded.
  return requireNotNull(parsed)
}

/**
 * A missing quota object throws. Missing counts default to 0.
 */
internal fun JSONObject.quota(): AiWrapQuota {
  val item = getJSONObject("quota")
  return AiWrapQuota(item.optInt("remaining"), item.optInt("freeLimit"))
}

internal fun JSONObject.rootTask(): AiWrapTask {
  val id = getString("id")
  // Allows 1 to 61 word characters or hyphens. The id later becomes part of endpoint paths and
  // file names such as the .webp preview.
  require(Regex("^[\\w-]{1,61}$").matches(id)) { "\u4efb\u52a1\u7f16\u53f7\u65e0\u6548" }
  return AiWrapTask(
    id = id,
    requestId = optString("requestId"),
    keyword = optString("keyword"),
    templateId = optString("templateId"),
    modelName = optString("modelName"),
    stage = optString("stage"),
    stageLabel = optString("stageLabel"),
    stageDescription = optString("stageDescription"),
    error = optString("error").takeIf { it.isNotBlank() && it != "null" },
    imageUrl = optString("imageUrl"),
    downloadUrl = optString("downloadUrl"),
    savedForReuse = optBoolean("savedForReuse"),
  )
}

/**
 * imageUrl and downloadUrl are omitted, so a task restored from this snapshot has empty URLs. A
 * null error removes the key rather than storing null.
 */
internal fun AiWrapTask.restoreSnapshot(): JSONObject = JSONObject()
  .put("id", id)
  .put("requestId", requestId)
  .put("keyword", keyword)
  .put("templateId", templateId)
  .put("modelName", modelName)
  .put("stage", stage)
  .put("stageLabel", stageLabel)
  .put("stageDescription", stageDescription)
  .put("error", error)
  .put("savedForReuse", savedForReuse)
