/*
 * Supplies five compile-time string constants, one per feed event kind, written in snake_case.
 */
package com.oblera.mobile.data.model

/** Feed event types. */
object FeedType {
    const val SET_ALERT = "set_alert"
    const val REMOVE_ALERT = "remove_alert"
    const val ADD_WATCH = "add_watch"
    const val ALERT_FIRED = "alert_fired"
    const val POST = "post"
}
