// Stand-in for the Baidu navigation SDK's utility classes (logging, device, strings, zip, workers, HTTP, statistics).
package com.baidu.navisdk.util.common

import android.bluetooth.BluetoothAdapter
import android.util.Log
import java.io.File
import java.io.InputStream

object LogUtil {
    class Channel(private val name: String) {
        fun isOpen() = Log.isLoggable(name, Log.DEBUG)
        fun isEnabled() = isOpen()
        fun isDebugEnabled() = isOpen()
        fun isErrorEnabled() = true
        fun isWarnEnabled() = true
        fun e(tag: String?, msg: String?) { Log.e(name, "$tag: $msg") }
        fun error(tag: String?, msg: String?) = e(tag, msg)
        fun warn(tag: String?, msg: String?) { Log.w(name, "$tag: $msg") }
        fun debug(tag: String?, msg: String?) { Log.d(name, "$tag: $msg") }
    }
    @JvmField val COMMON = Channel("BNCommon")
    @JvmField val PRO_NAV = Channel("BNProNav")
    @JvmField val FILE_DOWNLOAD = Channel("BNDownload")
    @JvmField val CAR_PLATE = Channel("BNCarPlate")
}

object DeviceUtil {
    @JvmStatic fun getCuid(): String = ""
    @JvmStatic fun getVersionName(): String = ""
}

object StringUtils {
    private val split = Regex("^([0-9.]*)(.*)$")
    @JvmStatic fun getDistNumber(dist: String): String = split.find(dist)!!.groupValues[1]
    @JvmStatic fun getDistUnit(dist: String): String = split.find(dist)!!.groupValues[2]
}

object ZipUtils {
    @JvmStatic fun writeToFile(file: File, input: InputStream) {
        file.parentFile?.mkdirs()
        input.use { ins -> file.outputStream().use { ins.copyTo(it) } }
    }
}

object SystemUtil {
    @Suppress("DEPRECATION", "MissingPermission")
    @JvmStatic fun isBluetoothEnabled(): Boolean = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}
