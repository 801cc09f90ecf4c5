/*
 * Turns a list index into a content type by applying the given function to the notification at
 * that index.
 */
package com.oblera.mobile.ui.screens.notifications

import com.oblera.mobile.data.model.Notification

class NotificationsTabContentTypeLambda(
    private val contentType: (Notification) -> Any?,
    private val items: List<Notification>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
