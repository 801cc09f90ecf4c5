/*
 * Content-type function that gives every feed event the same null type.
 */
package com.oblera.mobile.ui.screens.feed

import com.oblera.mobile.data.model.FeedEvent

internal object DefaultContentType : (FeedEvent) -> Nothing? {
    override fun invoke(it: FeedEvent): Nothing? = null
}
