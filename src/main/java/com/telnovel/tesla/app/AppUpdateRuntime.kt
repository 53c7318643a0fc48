/*
 * Checks the server for an app update, validates the offer, and then either opens a store or
 * downloads, verifies and installs an APK inside the app. checkOnce fetches the offer and decodes
 * it with decodeAppUpdate, and it resumes a download recorded in preferences when that download
 * matches the same offer. update opens the store or enqueues a DownloadManager download.
 * startMonitoring polls that download, and verifyAPK checks size, hash, package, version and
 * signer before the phase reaches INSTALL. install writes the file into a PackageInstaller
 * session, and the session's result comes back through onInstallResult. One process-wide instance
 * holds the state, and the download id, offer identity, file path and install session id are
 * stored in SharedPreferences so they survive a restart.
 */
package com.telnovel.tesla.app

import android.app.Activity
import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.telnovel.tesla.network.AppConfigJsonCodec
import com.telnovel.tesla.network.JsonDecodeResult
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accepts only https URLs that have a host, no user info and at most 2048 characters; market URLs
 * pass only when store is true. A parse error gives false.
 */
fun allowedUpdateURL(value: String, store: Boolean = false): Boolean = runCatching {
    val uri = URI(value)
    value.length <= 2_048 && uri.userInfo == null && !uri.host.isNullOrBlank() &&
        (uri.scheme == "https" || store && uri.scheme == "market")
}.getOrDefault(false)

/**
 * Returns null unless ok is true and every field passes its check; a mode of "none" means no
 * update.
 */
fun decodeAppUpdate(json: String): AppUpdateDecision? {
    val root = (AppConfigJsonCodec.decode(json) as? JsonDecodeResult.Success)?.value
        ?: return null
    // ok must be the boolean true; the string "true" fails.
    if (root["ok"] != true || root["mode"] == "none") return null
    val mode = root["mode"] as? String ?: return null
    val title = root["title"] as? String ?: return null
    val subtitle = root["subtitle"] as? String ?: return null
    val method = root["update_method"] as? String ?: return null
    val url = root["update_url"] as? String ?: return null
    // update_url must be https for the apk method, while the store method also allows market:.
    if (mode !in setOf("force", "optional") || title.isBlank() || title.length > 100 ||
        subtitle.isBlank() || subtitle.length > 2_000 || method !in setOf("store", "apk") ||
        !allowedUpdateURL(url, method == "store")
    ) return null
    // Inside let, return null exits decodeAppUpdate itself, so one bad apk field rejects the whole
    // decision, not just the apk.
    val apk = (root["apk"] as? Map<*, *>)?.let {
        val apkURL = it["url"] as? String ?: return null
        val sha = it["sha256"] as? String ?: return null
        val bytes = (it["bytes"] as? Number)?.toLong() ?: return null
        val versionCode = (it["version_code"] as? Number)?.toLong() ?: return null
        val packageName = it["package_name"] as? String ?: return null
        // Requires sha256 as 64 lowercase hex digits, a size between 1 byte and 1 GiB, and a
        // package name equal to this app's fixed id.
        if (!allowedUpdateURL(apkURL) || !Regex("[a-f0-9]{64}").matches(sha) ||
            bytes !in 1L..1_073_741_824L || versionCode !in 1L..2_100_000_000L ||
            packageName != "com.telnovel.tesla"
        ) return null
        UpdateAPK(apkURL, sha, bytes, versionCode, packageName)
    }
    // An apk offer must include apk details; a store offer may carry them as a fallback.
    if (method == "apk" && apk == null) return null
    val storePackage = root["store_package"] as? String
    // Requires a dotted name such as com.example.store; a name with no dot is rejected.
    if (storePackage != null && !Regex("""[a-zA-Z][\w]*(?:\.[\w]+)+""").matches(storePackage)) return null
    return AppUpdateDecision(mode, title, subtitle, method, url, apk, storePackage)
}

/**
 * The constructor is private; callers obtain the instance through get, so one object owns the
 * state and the scope.
 */
class AppUpdateRuntime private constructor(context: Context) {
    private val context = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and state updates run on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences: SharedPreferences = this.context.getSharedPreferences("maodou_app_update", Context.MODE_PRIVATE)
    private val downloads = this.context.getSystemService(DownloadManager::class.java)!!
    private val mutableState = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutableState.asStateFlow()
    /**
     * Limits checkOnce to a single run per process once consent is given.
     */
    private var checked = false
    private var monitor: Job? = null
    private var downloadedFile: File? = null
    /**
     * Set when install sends the user to the unknown-sources settings; onResume retries install
     * once permission is granted.
     */
    private var waitingForInstallPermission = false
    /**
     * Held weakly so a finished activity is not kept alive; it is used to launch the install
     * confirmation.
     */
    private var installerActivity: WeakReference<Activity>? = null

    fun checkOnce() {
        if (checked) return
        // Without accepted policy the check is skipped and checked stays false, so a later call
        // can try again.
        if (!AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy()) return
        checked = true
        mutableState.value = AppUpdateState(checking = true)
        scope.launch {
            val decision = withContext(Dispatchers.IO) {
                runCatching {
                    // A failed installer lookup gives an empty string, which is still sent.
                    val installer = runCatching {
                        if (Build.VERSION.SDK_INT >= 30) {
                            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                        } else {
                            @Suppress("DEPRECATION")
                            context.packageManager.getInstallerPackageName(context.packageName)
                        }
                    }.getOrNull().orEmpty()
                    val query = mapOf(
                        "platform" to "android",
                        "version" to "1.5.0".substringBefore('-'),
                        "build_number" to "10505",
                        "installer_package" to installer
                    ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                    val url = "${ApiServerSelection.coreBaseUrl(context)}/speed/app-update/check?$query"
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 8000
                        connection.readTimeout = 8000
                        connection.useCaches = false
                        connection.setRequestProperty("Cache-Control", "no-cache")
                        // A non-200 response or an I/O error ends as a null decision, and no error
                        // is shown.
                        if (connection.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        // Responses longer than 16384 characters are ignored.
                        if (body.length > 16_384) return@runCatching null
                        decodeAppUpdate(body)
                    } finally {
                        connection.disconnect()
                    }
                }.getOrNull()
            }
            mutableState.value = AppUpdateState(decision = decision)
            val apk = decision?.apk
            // Resumes a download left from an earlier run only when the stored identity matches
            // this offer on the same server environment. apkFallback is set so that update skips
            // the store branch.
            if (apk != null && preferences.getString(KEY_IDENTITY, null) == resourceIdentity(apk) && preferences.getLong(KEY_DOWNLOAD_ID, -1) >= 0) {
                mutableState.value = mutableState.value.copy(apkFallback = true)
                startMonitoring(apk, preferences.getLong(KEY_DOWNLOAD_ID, -1))
            } else if (preferences.contains(KEY_DOWNLOAD_ID)) {
                clearDownload(removeFile = true)
            }
        }
    }

    /**
     * Ties the stored download to the server environment, so switching environments discards it.
     */
    private fun resourceIdentity(apk: UpdateAPK) = "${ApiServerSelection.environmentName(context)}:${apk.identity}"

    fun dismissOptional() {
        AnalyticsRuntime.trackEvent("app_update", mapOf("action" to "cancel"))
        val decision = mutableState.value.decision
        // Forced updates cannot be dismissed, although the cancel event is still tracked.
        if (decision == null || decision.forced) return
        clearDownload(removeFile = true)
        mutableState.value = AppUpdateState()
    }

    fun update(activity: Activity) {
        AnalyticsRuntime.trackEvent("app_update", mapOf("action" to "update_tap"))
        val current = mutableState.value
        val decision = current.decision ?: return
        // In the INSTALL phase a tap retries installing the verified file instead of downloading
        // again.
        if (current.phase == AppUpdatePhase.INSTALL) {
            install(activity)
            return
        }
        // Taps during an active download, verification or install preparation are ignored.
        if (current.phase in setOf(AppUpdatePhase.DOWNLOADING, AppUpdatePhase.VERIFYING, AppUpdatePhase.PREPARING_INSTALL)) return
        // The store method first opens the market URL, limited to storePackage when one is given.
        // If that fails and apk details exist, it falls back to a direct download.
        if (decision.method == "store" && !current.apkFallback) {
            val opened = runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(decision.url)).apply { decision.storePackage?.let { setPackage(it) } })
            }.isSuccess
            if (opened) return
            if (decision.apk == null) {
                fail("无法打开应用市场，请安装或启用对应应用市场后重试。")
                return
            }
            mutableState.value = current.copy(apkFallback = true)
        }
        val apk = decision.apk ?: return
        // 10505 is the build_number sent in the check query; an APK that is not newer is refused
        // before downloading.
        if (apk.versionCode <= 10505L) {
            fail("更新安装包的版本未高于当前版本，请稍后重试。")
            return
        }
        // Drops any earlier download, file and install session before starting a new one.
        clearDownload(removeFile = true)
        runCatching {
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: error("下载目录不可用")
            directory.mkdirs()
            // The file name carries the hash and the update- prefix that clearDownload requires
            // before deleting a file.
            val file = File(directory, "update-${apk.sha256}.apk")
            if (file.exists()) file.delete()
            val request = DownloadManager.Request(Uri.parse(apk.url))
                .setTitle("毛豆仪表盘更新")
                .setDescription("正在下载最新版本")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(file))
            val id = downloads.enqueue(request)
            // commit writes synchronously, so the id is stored before monitoring starts and
            // checkOnce can find it after a restart.
            preferences.edit().putLong(KEY_DOWNLOAD_ID, id).putString(KEY_IDENTITY, resourceIdentity(apk)).putString(KEY_FILE, file.absolutePath).commit()
            startMonitoring(apk, id)
        }.onFailure { fail("无法开始下载，请检查网络和存储空间后重试。") }
    }

    private fun startMonitoring(apk: UpdateAPK, identifier: Long) {
        // Only one poller runs at a time, whether the download was resumed or newly started.
        monitor?.cancel()
        mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.DOWNLOADING, error = null)
        monitor = scope.launch {
            while (true) {
                val progress = withContext(Dispatchers.IO) {
                    runCatching {
                        downloads.query(DownloadManager.Query().setFilterById(identifier))?.use { cursor ->
                            if (!cursor.moveToFirst()) return@runCatching null
                            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) to
                                cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        }
                    }.getOrNull()
                } ?: run {
                    // A missing row or a query error means the download record no longer exists.
                    fail("下载记录已失效，请重新下载。")
                    return@launch
                }
                mutableState.value = mutableState.value.copy(downloadedBytes = progress.second)
                // Polls every 500 ms until success or failure; any other status keeps waiting.
                when (progress.first) {
                    DownloadManager.STATUS_SUCCESSFUL -> break
                    DownloadManager.STATUS_FAILED -> {
                        fail("下载失败，请检查网络和存储空间后重试。")
                        return@launch
                    }
                    else -> delay(500)
                }
            }
            mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.VERIFYING)
            // Reads back the path saved in update, so a resumed download verifies the same file.
            val file = File(preferences.getString(KEY_FILE, "").orEmpty())
            val error = withContext(Dispatchers.IO) { verifyAPK(file, apk) }
            if (error != null) {
                // A failed check removes the download and every stored key, so the next tap
                // downloads from scratch.
                downloads.remove(identifier)
                preferences.edit().clear().commit()
                fail(error)
                return@launch
            }
            downloadedFile = file
            mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.INSTALL, error = null)
        }
    }

    /**
     * Returns null when the file passes, or else a user-facing message; any exception gives the
     * generic verification message.
     */
    private fun verifyAPK(file: File, apk: UpdateAPK): String? {
        return runCatching {
            // The size is checked first, so a truncated file is rejected without hashing.
            if (!file.isFile || file.length() != apk.bytes) return@runCatching "安装包不完整，请重新下载。"
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // Formats the digest as lowercase hex, the same form the sha256 pattern in
            // decodeAppUpdate requires.
            if (digest.digest().joinToString("") { "%02x".format(it) } != apk.sha256) {
                return@runCatching "安装包校验失败，请重新下载。"
            }
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return@runCatching "无法读取安装包，请重新下载。"
            val version = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
            // The package must equal both the running app and the offer. The version must equal
            // the offer exactly and be above 10505.
            if (archive.packageName != context.packageName || archive.packageName != apk.packageName || version != apk.versionCode || version <= 10505L) {
                return@runCatching "安装包与当前应用或目标版本不匹配。"
            }
            val current = context.packageManager.getPackageInfo(context.packageName, flags)
            if (Build.VERSION.SDK_INT >= 28) {
                val currentSigning = current.signingInfo ?: return@runCatching "无法确认当前应用签名。"
                val archiveSigning = archive.signingInfo ?: return@runCatching "安装包没有有效签名。"
                // When either side has multiple signers the signer sets must be identical; signing
                // history is consulted only for single signers.
                val ok = if (currentSigning.hasMultipleSigners() || archiveSigning.hasMultipleSigners()) {
                    currentSigning.apkContentsSigners.toSet() == archiveSigning.apkContentsSigners.toSet()
                } else {
                    // A rotated signing key is accepted when its history includes the current signer.
                    val archiveHistory = archiveSigning.signingCertificateHistory.toSet()
                    val currentSigners = currentSigning.apkContentsSigners.toSet()
                    archiveHistory.containsAll(currentSigners)
                }
                if (!ok) return@runCatching "安装包签名与当前应用不兼容。"
            } else {
                val currentSignatures = @Suppress("DEPRECATION") current.signatures?.toSet().orEmpty()
                val archiveSignatures = @Suppress("DEPRECATION") archive.signatures?.toSet().orEmpty()
                // Before API 28 the signature sets must match exactly, and the current app must
                // report at least one signature.
                if (currentSignatures.isEmpty() || currentSignatures != archiveSignatures) return@runCatching "安装包签名与当前应用不兼容。"
            }
            null
        }.getOrElse { "无法校验安装包，请重新下载。" }
    }

    private fun install(activity: Activity) {
        // Only a file that passed verifyAPK in this process can be installed.
        val file = downloadedFile ?: return
        installerActivity = WeakReference(activity)
        // Without permission to install packages the user is sent to settings, and onResume
        // continues once permission is granted.
        if (!context.packageManager.canRequestPackageInstalls()) {
            waitingForInstallPermission = true
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            }.onFailure { fail("请在系统设置中允许毛豆仪表盘安装应用后重试。") }
            return
        }
        waitingForInstallPermission = false
        // Stops a second session from being prepared while one is already in progress.
        if (mutableState.value.phase == AppUpdatePhase.PREPARING_INSTALL) return
        mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.PREPARING_INSTALL, error = null)
        scope.launch {
            val started = withContext(Dispatchers.IO) {
                runCatching {
                    val installer = context.packageManager.packageInstaller
                    // Abandons any session recorded earlier before creating a new one.
                    abandonInstallSession()
                    val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                        setAppPackageName(context.packageName)
                        setSize(file.length())
                        if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                    val sessionId = installer.createSession(parameters)
                    // Stored before writing, so onInstallResult and abandonInstallSession can
                    // match or cancel this session.
                    preferences.edit().putInt(KEY_INSTALL_SESSION, sessionId).commit()
                    installer.openSession(sessionId).use { session ->
                        session.openWrite("base.apk", 0, file.length()).use { output ->
                            file.inputStream().use { it.copyTo(output, 128 * 1024) }
                            session.fsync(output)
                        }
                        // If a dismissal cleared the decision or clearDownload removed the stored
                        // session id during the copy, this session is not committed.
                        if (mutableState.value.decision == null || preferences.getInt(KEY_INSTALL_SESSION, -1) != sessionId) error("Installation cancelled")
                        // Mutable on API 31 and later so the installer can add status extras;
                        // using the session id as the request code keeps each session's intent
                        // distinct.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                        val intent = PendingIntent.getBroadcast(
                            context,
                            sessionId,
                            Intent(context, AppUpdateInstallReceiver::class.java),
                            flags
                        )
                        session.commit(intent.intentSender)
                    }
                    true
                }.getOrElse {
                    // Any failure abandons the session and returns to INSTALL with an error, so
                    // the user can retry.
                    abandonInstallSession()
                    false
                }
            }
            if (!started) {
                mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.INSTALL, error = "无法准备系统安装，请检查存储空间后重试。")
            }
        }
    }

    fun onInstallResult(intent: Intent) {
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // Ignores results for any session other than the recorded one.
        if (sessionId < 0 || sessionId != preferences.getInt(KEY_INSTALL_SESSION, -1)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Pending user action carries the system confirmation intent; the session id stays stored
        // until the final result arrives.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (mutableState.value.decision == null) { abandonInstallSession(); return }
            val confirmation = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.INSTALL)
            if (confirmation != null) {
                runCatching {
                    // Uses the live activity when there is one; otherwise it starts from the
                    // application context, which needs NEW_TASK.
                    installerActivity?.get()?.takeIf { !it.isFinishing }?.startActivity(confirmation)
                        ?: context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { mutableState.value = mutableState.value.copy(error = "请回到应用后再次点击立即安装。") }
            }
            return
        }
        // A final status clears the stored session, and success leaves the state unchanged.
        preferences.edit().remove(KEY_INSTALL_SESSION).commit()
        if (status == PackageInstaller.STATUS_SUCCESS) return
        mutableState.value = mutableState.value.copy(
            phase = AppUpdatePhase.INSTALL,
            error = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                "安装已取消，可再次安装。"
            } else {
                "系统安装失败，请检查存储空间后重试。"
            }
        )
    }

    /**
     * Errors while abandoning are ignored; the stored id is removed either way.
     */
    private fun abandonInstallSession() {
        val sessionId = preferences.getInt(KEY_INSTALL_SESSION, -1)
        if (sessionId >= 0) {
            runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
        }
        preferences.edit().remove(KEY_INSTALL_SESSION).commit()
    }

    fun onResume(activity: Activity) {
        if (waitingForInstallPermission && context.packageManager.canRequestPackageInstalls()) install(activity)
    }

    /**
     * Every failure logs the same analytics result and moves to ERROR with the given message.
     */
    private fun fail(message: String) {
        AnalyticsRuntime.trackEvent("app_update", mapOf("action" to "update_result", "result" to "failed", "error_code" to "update_failed"))
        mutableState.value = mutableState.value.copy(phase = AppUpdatePhase.ERROR, error = message)
    }

    private fun clearDownload(removeFile: Boolean) {
        abandonInstallSession()
        monitor?.cancel()
        monitor = null
        val id = preferences.getLong(KEY_DOWNLOAD_ID, -1)
        if (removeFile && id >= 0) runCatching { downloads.remove(id) }
        val path = preferences.getString(KEY_FILE, null)
        if (removeFile && path != null) {
            val file = File(path)
            val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            // Deletes only files named update- that sit directly in the app's own download
            // directory, comparing canonical paths, so a stored path elsewhere is left alone.
            if (directory != null && file.parentFile?.canonicalPath == directory.canonicalPath && file.name.startsWith("update-")) file.delete()
        }
        // Clears every key, including the identity and the install session.
        preferences.edit().clear().commit()
        downloadedFile = null
    }

    companion object {
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_IDENTITY = "identity"
        private const val KEY_FILE = "file"
        private const val KEY_INSTALL_SESSION = "install_session"
        @Volatile private var instance: AppUpdateRuntime? = null
        /**
         * Uses double-checked locking on the volatile instance; only the first caller's
         * application context is kept.
         */
        fun get(context: Context) = instance ?: synchronized(this) {
            instance ?: AppUpdateRuntime(context).also { instance = it }
        }
    }
}
