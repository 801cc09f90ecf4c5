/*
 * Turns a list index into a row key by applying key to the event at that position.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.model.FeedEvent

internal class ItemKeyFunction(
    private val key: (FeedEvent) -> Any,
    private val items: List<FeedEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
