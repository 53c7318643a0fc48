/*
 * Models three outcomes of gathering Android log files: a found set with its total count,
 * unavailable, or failed.
 */
package com.telnovel.tesla.app

import java.io.File

sealed interface AndroidLogCollection {
    data class Available(
        val allFileCount: Int,
        val recentFiles: List<File>,
        val temporaryFiles: Boolean = false,
    ) : AndroidLogCollection
    data class Unavailable(val reason: String) : AndroidLogCollection
    data class Failed(val reason: String) : AndroidLogCollection
}
