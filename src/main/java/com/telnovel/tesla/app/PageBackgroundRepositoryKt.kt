/*
 * File helpers for page backgrounds. Bytes are written to a temporary file beside the destination,
 * synced, then moved over the destination, so readers see either the old file or the complete new
 * one. The moves replace any existing destination.
 */
@file:JvmName("PageBackgroundRepositoryKt")

package com.telnovel.tesla.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.io.use

private const val PageBackgroundCustomJpegQuality = 88

internal fun atomicWrite(destination: File, bytes: ByteArray) {
    destination.parentFile?.mkdirs()
    // Keeping the temporary file in the same directory keeps the move on one filesystem.
    val temporary = File(destination.parentFile, ".${UUID.randomUUID()}.tmp")
    try {
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        atomicMove(temporary, destination)
    } finally {
        temporary.delete()
    }
}

internal fun atomicMove(source: File, destination: File) {
    destination.parentFile?.mkdirs()
    try {
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (e: AtomicMoveNotSupportedException) {
        // This fallback still replaces the destination, but the move may not be atomic.
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, so 0x0f and -1
 * give "0fff".
 */
internal fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }

private const val PageBackgroundPreferences = "maodou_page_background_cache"

private const val PageBackgroundETagKey = "catalog_etag"

private const val PageBackgroundCatalogFile = "catalog.json"

private const val PageBackgroundMaximumCustomDimension = 2_400
