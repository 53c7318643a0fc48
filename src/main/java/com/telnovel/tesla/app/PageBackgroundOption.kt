/*
 * A selectable page background with an id and title, and an image from a drawable, URI or file
 * path.
 */
package com.telnovel.tesla.app

import androidx.annotation.DrawableRes

data class PageBackgroundOption(
    val id: String,
    val title: String,
    @DrawableRes val imageResource: Int? = null,
    @DrawableRes val thumbnailResource: Int? = imageResource,
    val localImageUri: String? = null,
    val imageFilePath: String? = null,
    val thumbnailFilePath: String? = imageFilePath,
    val contentVersion: Int = 0,
)
