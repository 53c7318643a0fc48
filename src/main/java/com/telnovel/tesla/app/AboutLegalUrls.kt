/*
 * Default URLs for four links; each can be replaced by a named constructor argument or by copy()
 * without restating the others.
 */
package com.telnovel.tesla.app

data class AboutLegalUrls(
    val terms: String = "https://legal.example/static/android/terms.html",
    val privacy: String = "https://legal.example/static/android/privacy.html",
    val acknowledgements: String = "https://legal.example/static/android/acknowledgements.html",
    val icp: String = "https://beian.miit.gov.cn/",
)
