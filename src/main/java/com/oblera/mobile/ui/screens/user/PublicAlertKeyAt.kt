package com.oblera.mobile.ui.screens.user

import com.oblera.mobile.data.model.PublicAlert

/**
 * Unlike FeedEventKeyAt, the key lambda here may return null.
 */
internal class PublicAlertKeyAt(private val key: (PublicAlert) -> Any?, private val items: List<PublicAlert>) {
    operator fun invoke(i: Int): Any? = key(items[i])
}
