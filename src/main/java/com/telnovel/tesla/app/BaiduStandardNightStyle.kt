/*
 * Length is the only check on an installed copy: a file of exactly StyleBytes is reused, and
 * otherwise the asset is streamed to a temporary file, verified and renamed into place, all while
 * holding a lock on the object.
 */
package com.telnovel.tesla.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Installs the bundled Baidu standard night `.sty` map style into no-backup
 * storage and returns the path of the installed file.
 */
internal object BaiduStandardNightStyle {
    fun localPath(context: Context): String {
        synchronized(this) {
            val directory = File(context.noBackupFilesDir, "map_styles")
            val target = File(directory, CacheFileName)
            // A missing target reports length 0, so a first install takes the same path as a
            // truncated one.
            if (target.length() != StyleBytes) {
                check(directory.isDirectory || directory.mkdirs()) { "Cannot create map style directory" }
                val partial = File(directory, "$CacheFileName.tmp")
                try {
                    context.assets.open(AssetPath).use { input ->
                        FileOutputStream(partial).use { output -> input.copyTo(output) }
                    }
                    check(partial.length() == StyleBytes) { "Incomplete standard night map style" }
                    // Renaming only after the size check keeps a partly written copy from ever
                    // appearing at the target path.
                    check(partial.renameTo(target)) { "Cannot install standard night map style" }
                } finally {
                    // After a successful rename the temporary file is already gone; after a
                    // failure this removes the leftover.
                    partial.delete()
                }
            }
            return target.absolutePath
        }
    }

    private const val AssetPath = "map_styles/baidu_standard_night.sty"

    private const val CacheFileName = "baidu_standard_night_8_2_0_e7644118.sty"

    private const val StyleBytes = 255162L
}
