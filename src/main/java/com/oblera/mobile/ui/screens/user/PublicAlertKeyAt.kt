package com.oblera.mobile.ui.screens.user

import com.oblera.mobile.data.model.PublicAlert

/**
 * Like FeedEventKeyAt, the key lambda must return non-null, as a lazy list key.
 */
internal class PublicAlertKeyAt(private val key: (PublicAlert) -> Any, private val items: List<PublicAlert>) {
    operator fun invoke(i: Int): Any = key(items[i])
}
