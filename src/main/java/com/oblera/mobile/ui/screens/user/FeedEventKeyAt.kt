/*
 * Applies the non-null key function to the feed event at an index.
 */
package com.oblera.mobile.ui.screens.user

import com.oblera.mobile.data.model.FeedEvent

internal class FeedEventKeyAt(private val key: (FeedEvent) -> Any, private val items: List<FeedEvent>) {
    operator fun invoke(i: Int) = key(items[i])
}
