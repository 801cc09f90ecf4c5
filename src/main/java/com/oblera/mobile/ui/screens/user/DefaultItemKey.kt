/*
 * Maps any item to a null key, whatever item it is given.
 */
package com.oblera.mobile.ui.screens.user

internal object DefaultItemKey {
    operator fun invoke(item: Any?): Any? = null
}
