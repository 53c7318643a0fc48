package com.telnovel.tesla.app

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeAccess
import com.telnovel.tesla.model.ThemeRenderer
import java.net.URI
import org.json.JSONObject

data class WebV2Dashboard(
  val id: String,
  val name: String,
  val sha256: String,
  val zipPath: String,
  val manifestJson: String,
  val position: Int,
  val access: ThemeAccess,
  val baseUrl: String,
  val storage: String? = null,
  val zipUrl: String? = null,
) {
  val packageKey: WebV2PackageKey
    get() = WebV2PackageKey(id, sha256)
  val orientation: String
    get() = JSONObject(manifestJson).getString("orientation")
  // Resolves the package path relative to the base URL.
  val packageUrl: String
    get() = URI(baseUrl.trimEnd('/') + "/").resolve(zipPath).toString()

  fun toTheme(): DashboardTheme =
    DashboardTheme(
      id = id,
      displayName = name,
      renderer = ThemeRenderer.WEB,
      access = access,
      builtIn = false,
      forcedOrder = position,
      fullscreen = false,
      packageUrl = packageUrl,
      packageHash = sha256,
    )
}
