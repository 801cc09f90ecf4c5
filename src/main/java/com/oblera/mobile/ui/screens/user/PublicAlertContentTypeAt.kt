/*
 * Gives the content type, possibly null, of the public alert at an index.
 */
package com.oblera.mobile.ui.screens.user

import com.oblera.mobile.data.model.PublicAlert

internal class PublicAlertContentTypeAt(private val contentType: (PublicAlert) -> Any?, private val items: List<PublicAlert>) {
    operator fun invoke(i: Int): Any? = contentType(items[i])
}
