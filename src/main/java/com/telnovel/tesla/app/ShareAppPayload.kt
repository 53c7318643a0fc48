/*
 * Content for sharing the app, where combinedText joins the text and website with a newline, for
 * example "Hi" and "x" give "Hi\nx".
 */
package com.telnovel.tesla.app

data class ShareAppPayload(
    val title: String,
    val text: String,
    val website: String,
) {
    val combinedText: String get() = "$text\n$website"
}
