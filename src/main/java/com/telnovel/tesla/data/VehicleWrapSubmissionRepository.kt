/*
 * Declares uploading PNG bytes under a file name, which yields a submission receipt.
 */
package com.telnovel.tesla.data

interface VehicleWrapSubmissionRepository {
    suspend fun submitPng(bytes: ByteArray, fileName: String): VehicleWrapSubmissionReceipt
}
