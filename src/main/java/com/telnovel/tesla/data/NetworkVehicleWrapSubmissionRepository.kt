/*
 * Uploads PNG bytes Base64-encoded inside a JSON body and turns the nested submission object of a
 * 2xx reply into a receipt. Transport errors, non-2xx statuses and replies lacking fields all
 * become VehicleWrapSubmissionException, while coroutine cancellation propagates unchanged.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.CoreEndpoints
import com.telnovel.tesla.network.TeslaApiExecutor
import java.util.Base64
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class NetworkVehicleWrapSubmissionRepository(
    private val client: TeslaApiExecutor,
) : VehicleWrapSubmissionRepository {
    override suspend fun submitPng(
        bytes: ByteArray,
        fileName: String,
    ): VehicleWrapSubmissionReceipt {
        val body = JSONObject()
            .put("fileName", fileName.ifBlank { "user-wrap.png" })
            .put("mimeType", "image/png")
            .put("templateId", "")
            .put("base64", Base64.getEncoder().encodeToString(bytes))
            .toString()
        val response = try {
            client.execute(CoreEndpoints.vehicleWrapSubmissions, body = body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw VehicleWrapSubmissionException(
                0,
                "network_or_server",
                error.message ?: "network_or_server",
                error,
            )
        }

        // A non-JSON body gives null instead of throwing; a 500 without an error field then
        // reports "http_500".
        val payload = runCatching { JSONObject(response.bodyUtf8) }.getOrNull()
        if (response.statusCode !in 200..299) {
            throw VehicleWrapSubmissionException(
                response.statusCode,
                payload?.optString("error")?.trim()?.ifBlank { null } ?: "http_${response.statusCode}",
            )
        }
        val submission = payload?.optJSONObject("submission")
        val submissionId = submission?.optString("id")?.trim().orEmpty()
        val templateId = submission?.optString("templateId")?.trim().orEmpty()
        val status = submission?.optString("status")?.trim().orEmpty()
        // Only id and status are required; templateId may stay empty.
        if (submissionId.isBlank() || status.isBlank()) {
            throw VehicleWrapSubmissionException(response.statusCode, "invalid_submission_response")
        }
        return VehicleWrapSubmissionReceipt(submissionId, templateId, status)
    }
}
