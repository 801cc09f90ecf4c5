/*
 * Same null content type for every feed event, used for nested feed lists.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.model.FeedEvent

internal object DefaultContentTypeNested : (FeedEvent) -> Nothing? {
    override fun invoke(it: FeedEvent): Nothing? = null
}
