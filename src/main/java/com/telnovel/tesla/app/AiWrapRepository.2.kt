package com.telnovel.tesla.app

import com.telnovel.tesla.network.HttpResponse
import org.json.JSONObject

const val AiWrapVehicleChanged = "\u8f66\u8f86\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u8bd5"
const val AiWrapVehicleMismatch = "\u8f66\u8863\u4e0e\u5f53\u524d\u8f66\u578b\u4e0d\u5339\u914d"

fun aiWrapVehicleCapabilities(root: JSONObject, expectedVin: String): String {
  require(root.opt("vin") == expectedVin) { "\u8f66\u8f86\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5" }
  // Only a JSON boolean true passes; a string "true" or a missing key is rejected.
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

  // Being eligible is not enough: a missing or blank templateId still throws
  // IllegalStateException.
  return templateId?.takeIf(String::isNotBlank)
    ?: error("\u8f66\u8f86\u914d\u7f6e\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5")
}

/**
 * Priority order is the pending request match, then the selected id, then the first active task
 * only when restoreActive is set.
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

internal fun HttpResponse.asAiWrapJson(): JSONObject {
  val parsed = runCatching { JSONObject(bodyUtf8) }.getOrNull()
  // A 2xx status alone is not enough: the body must parse and carry "ok": true, so an unparsable
  // body also throws.
  if (statusCode !in 200..299 || parsed?.optBoolean("ok", false) != true) {
    throw AiWrapApiException(
      statusCode = statusCode,
      message = parsed?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
        ?: parsed?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
        ?: "AI \u5236\u4f5c\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5",
    )
  }
  // This never throws, because the check above already rejects a null parse.
  return requireNotNull(parsed)
}

internal fun JSONObject.quota(): AiWrapQuota {
  val item = getJSONObject("quota")
  return AiWrapQuota(item.optInt("remaining"), item.optInt("freeLimit"))
}

internal fun JSONObject.rootTask(): AiWrapTask {
  val id = getString("id")
  // The id must be 1 to 61 word characters or hyphens.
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
 * imageUrl and downloadUrl are left out. A null error removes the key, and rootTask then reads it
 * back as null.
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
