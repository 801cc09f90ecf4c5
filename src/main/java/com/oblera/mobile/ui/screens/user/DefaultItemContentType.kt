/*
 * Maps any item to a null content type, ignoring its argument.
 */
package com.oblera.mobile.ui.screens.user

internal object DefaultItemContentType {
    operator fun invoke(item: Any?): Any? = null
}
