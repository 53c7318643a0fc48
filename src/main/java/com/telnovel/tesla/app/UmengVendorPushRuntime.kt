package com.telnovel.tesla.app

import android.app.Application
import com.telnovel.tesla.model.AppDiagnostics
import org.android.agoo.honor.HonorRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

object UmengVendorPushRuntime {
    private const val Tag = "MaodouPush"
    private const val AppKey = "UMENG_APP_KEY_PLACEHOLDER"
    private const val MessageSecret = "UMENG_MESSAGE_SECRET_PLACEHOLDER"

    // Vendor channel credentials are not configured in this build.
    private const val MiAppId = ""
    private const val MiAppKey = ""
    private const val OppoAppKey = ""
    private const val OppoAppSecret = ""
    private const val VivoAppId = ""
    private const val VivoAppKey = ""
    private const val MzAppId = ""
    private const val MzAppKey = ""
    private const val HonorAppId = ""

    /**
     * Holds channels that registered successfully. Access happens only inside the synchronized
     * methods.
     */
    private val initializedChannels = mutableSetOf<String>()

    @Synchronized
    fun initialize(application: Application) {
        if (!canInitialize(application)) return
        initializeChannel("xiaomi", complete(MiAppId, MiAppKey)) { MiPushRegistar.register(application, MiAppId, MiAppKey, false) }
        initializeChannel("oppo", complete(OppoAppKey, OppoAppSecret)) { OppoRegister.register(application, OppoAppKey, OppoAppSecret) }
        // Vivo's call takes no keys but is still gated on both credentials being present.
        initializeChannel("vivo", complete(VivoAppId, VivoAppKey)) { VivoRegister.register(application) }
        initializeChannel("meizu", complete(MzAppId, MzAppKey)) { MeizuRegister.register(application, MzAppId, MzAppKey) }
    }

    /**
     * Honor registers only after push registration, separately from the other channels.
     */
    @Synchronized
    fun onPushRegistered(application: Application) {
        if (!canInitialize(application)) return
        initializeChannel("honor", HonorAppId.isNotBlank()) { HonorRegister.register(application) }
    }

    private inline fun initializeChannel(channel: String, configured: Boolean, register: () -> Unit) {
        // A failed registration is not recorded, so the next call retries that channel.
        if (!configured || channel in initializedChannels) return
        runCatching { register() }
            .onSuccess { initializedChannels += channel }
            .onFailure { AppDiagnostics.w(Tag, "Vendor SDK initialization unavailable ($channel)") }
    }

    /**
     * Needs a key, a message secret and accepted current policy.
     */
    private fun canInitialize(application: Application): Boolean = AppKey.isNotBlank() &&
        MessageSecret.isNotBlank() &&
        AndroidLegalConsentStore(application).hasAcceptedCurrentPolicy()

    /**
     * True only when every value is non-blank; with no arguments it is true.
     */
    private fun complete(vararg values: String): Boolean = values.all { it.isNotBlank() }
}
