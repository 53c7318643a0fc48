/*
 * Suspending contract for sending a log archive to an endpoint.
 */
package com.telnovel.tesla.app

import java.io.File

interface LogUploadClient {
    suspend fun upload(
        endpoint: String,
        archive: File,
        uploadFileName: String
    ): LogUploadHttpResult
}
