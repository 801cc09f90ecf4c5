/*
 * Names the string values used for Notification.kind as compile-time constants.
 */
package com.oblera.mobile.data.model

object NotificationKind {
    const val MY_ALERT = "my_alert"
    const val COPY_ALERT = "copy_alert"
    const val SOCIAL = "social"
}
