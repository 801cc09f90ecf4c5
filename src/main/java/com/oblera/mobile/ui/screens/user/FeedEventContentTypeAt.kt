/*
 * Applies the content-type function to the feed event at a given index.
 */
package com.oblera.mobile.ui.screens.user

import com.oblera.mobile.data.model.FeedEvent

internal class FeedEventContentTypeAt(private val contentType: (FeedEvent) -> Any?, private val items: List<FeedEvent>) {
    operator fun invoke(i: Int) = contentType(items[i])
}
