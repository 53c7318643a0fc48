/*
 * Stores generic vehicle appearance bytes so that readers see either the old file or the complete
 * new one.
 */
package com.telnovel.tesla.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.coroutines.coroutineContext
import kotlin.io.nameWithoutExtension
import kotlinx.coroutines.ensureActive

// Writes to a temporary file in the same directory, then moves it over the destination atomically.
internal suspend fun writeGenericVehicleAppearanceFile(destination: File, bytes: ByteArray) {
    // A destination without a parent directory throws IllegalArgumentException before anything is
    // written.
    val directory = requireNotNull(destination.parentFile)
    directory.mkdirs()
    val temp = File.createTempFile(".${destination.nameWithoutExtension}-", ".tmp", directory)
    try {
        FileOutputStream(temp).use { output ->
            output.write(bytes)
            // Syncing before the move puts the bytes on storage before they appear under the
            // destination name.
            output.fd.sync()
        }
        // Cancellation throws here and leaves the old destination untouched.
        coroutineContext.ensureActive()
        Files.move(
            temp.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    } finally {
        // After a successful move the temp path no longer exists, so this only removes a file left
        // behind by a failure.
        temp.delete()
    }
}
