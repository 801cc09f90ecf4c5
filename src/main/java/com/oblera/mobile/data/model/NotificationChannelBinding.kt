/*
 * Holds notification settings as one immutable value that kotlinx.serialization maps to and from
 * snake_case keys, with overall push, in-app and do-not-disturb flags plus per-category enable,
 * push and in-app flags.
 */
package com.oblera.mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, taking that default:
 * push and do-not-disturb off with no start or end, everything else on.
 */
@Serializable
data class NotificationChannelBinding(
  @SerialName("push_enabled") val pushEnabled: Boolean = false,
  @SerialName("in_app_enabled") val inAppEnabled: Boolean = true,
  @SerialName("dnd_enabled") val dndEnabled: Boolean = false,
  @SerialName("dnd_start") val dndStart: String? = null,
  @SerialName("dnd_end") val dndEnd: String? = null,
  @SerialName("my_alert_enabled") val myAlertEnabled: Boolean = true,
  @SerialName("copy_alert_enabled") val copyAlertEnabled: Boolean = true,
  @SerialName("social_enabled") val socialEnabled: Boolean = true,
  @SerialName("my_alert_push") val myAlertPush: Boolean = true,
  @SerialName("my_alert_in_app") val myAlertInApp: Boolean = true,
  @SerialName("copy_alert_push") val copyAlertPush: Boolean = true,
  @SerialName("copy_alert_in_app") val copyAlertInApp: Boolean = true,
  @SerialName("copy_new_push") val copyNewPush: Boolean = true,
  @SerialName("copy_new_in_app") val copyNewInApp: Boolean = true,
  @SerialName("social_push") val socialPush: Boolean = true,
  @SerialName("social_in_app") val socialInApp: Boolean = true,
)
