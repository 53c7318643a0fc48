/*
 * Keeps one catalog repository per core base URL, built from the application context, and locks
 * access so concurrent callers share one instance.
 */
package com.telnovel.tesla.app

import android.content.Context

internal object WebV2CatalogRuntime {
  private val repositories = mutableMapOf<String, WebV2CatalogRepository>()

  @Synchronized
  fun repository(context: Context, baseUrl: String = ApiServerSelection.coreBaseUrl(context)): WebV2CatalogRepository =
    repositories.getOrPut(baseUrl) { WebV2CatalogRepository(context.applicationContext, baseUrl) }
}
