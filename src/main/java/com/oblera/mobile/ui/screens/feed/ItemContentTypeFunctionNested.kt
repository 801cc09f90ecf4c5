/*
 * Index-to-content-type adapter for nested lists, which reads each event from items by position.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.model.FeedEvent

internal class ItemContentTypeFunctionNested(
    private val contentType: (FeedEvent) -> Nothing?,
    private val items: List<FeedEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
