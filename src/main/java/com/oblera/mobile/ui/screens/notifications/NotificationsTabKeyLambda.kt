/*
 * Turns a list index into an item key by applying the key function to that notification.
 */
package com.oblera.mobile.ui.screens.notifications

import com.oblera.mobile.data.model.Notification

class NotificationsTabKeyLambda(
    private val key: (Notification) -> Any,
    private val items: List<Notification>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
