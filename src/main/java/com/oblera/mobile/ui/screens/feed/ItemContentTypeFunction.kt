/*
 * Adapts an event-based content-type function to the index-based form a lazy list asks for,
 * reading each event from items.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.model.FeedEvent

internal class ItemContentTypeFunction(
    private val contentType: (FeedEvent) -> Nothing?,
    private val items: List<FeedEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
