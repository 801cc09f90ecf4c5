/*
 * Supplies fixed text and icon content for the settings screen's slots: the page title, profile
 * buttons, notification row icons, logout card, version footer, and the logout, profile-edit,
 * close-friends and server-address dialogs. The receiver type of each lambda decides where it can
 * be passed: RowScope ones fit button content slots, ColumnScope fits a card body, LazyItemScope
 * fits a lazy list item, and plain ones fit title, label or icon slots. None of them holds state;
 * colors and text styles are read from MaterialTheme at the point where each lambda is composed.
 */
package com.oblera.mobile.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/*
 * Lambdas extracted from @Composable function type arguments so they are
 * compiled once and reused across recompositions (Compose compiler idiom).
 */

internal val settingsTitle: @Composable () -> Unit = { Text("我的", fontWeight = FontWeight.Bold) }

/**
 * The RowScope receiver lets this be passed straight as a button's content lambda.
 */
internal val viewProfileButtonText: @Composable RowScope.() -> Unit = { Text("查看我的個人頁") }

internal val editProfileButtonText: @Composable RowScope.() -> Unit = { Text("編輯個人檔案") }

/**
 * A null contentDescription keeps the icon silent to screen readers, so the row's own text must
 * carry the meaning; the tint is fixed white, not taken from the theme.
 */
internal val pushNotificationIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Notifications,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color.White
            )
        }

/**
 * Uses the same 17dp size and white tint as the push-notification icon, so the two rows' icons
 * line up and match.
 */
internal val doNotDisturbIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = Color.White
            )
        }

internal val manageCloseFriendsButtonText: @Composable RowScope.() -> Unit = { Text("管理") }

/**
 * The Row fills the card's width and centers its children, so the icon and label stay centered on
 * any screen width.
 */
internal val logoutCardContent: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(15.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon and the label both use the theme's error color, which marks logout as a
                // destructive action.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                // This fixed 8dp gap is the only space between the icon and the label.
                Spacer(Modifier.width(8.dp))
                Text(text = "登出", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge)
            }
        }

/**
 * The version and build text is a literal, so nothing here changes it between builds; the vertical
 * padding spaces it from the list item above.
 */
internal val versionInfoItem: @Composable LazyItemScope.() -> Unit = {
                Text(
                    text = "版本 1.0.0 (1) · 建置於 2026-08-04 17:35",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

/**
 * The error color matches the logout card, so both entry points to logout look alike.
 */
internal val logoutConfirmButtonText: @Composable RowScope.() -> Unit = {
                            Text("登出", color = MaterialTheme.colorScheme.error)
                        }

internal val logoutCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Plain lambdas like this one fill the dialog's title and text slots, which have no receiver
 * scope.
 */
internal val logoutDialogTitle: @Composable () -> Unit = { Text("登出") }

internal val logoutDialogText: @Composable () -> Unit = { Text("確定要登出睡美人價到嗎？") }

internal val profileSaveButtonText: @Composable RowScope.() -> Unit = { Text("儲存") }

internal val profileCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val editProfileDialogTitle: @Composable () -> Unit = { Text("編輯個人檔案") }

internal val profileNameLabel: @Composable () -> Unit = { Text("名稱") }

internal val profileBioLabel: @Composable () -> Unit = { Text("個人簡介") }

/**
 * A text field shows its placeholder only while the bio is empty; this text is never saved as a
 * value.
 */
internal val profileBioPlaceholder: @Composable () -> Unit = { Text("投資風格、擅長領域、想讓跟單者知道的事…") }

internal val closeFriendsTitle: @Composable () -> Unit = { Text("指定名單", fontWeight = FontWeight.Bold) }

/**
 * Unlike the notification icons, this icon passes a content description, so screen readers
 * announce the close button.
 */
internal val closeFriendsCloseIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, "關閉") }

/**
 * The hint uses the primary color and small type, with 14dp horizontal and 12dp vertical padding
 * inside its container.
 */
internal val closeFriendsHintText: @Composable () -> Unit = {
                Text(
                    "可見範圍選「指定名單」時，只有名單內的人看得到你的價到通知（對方不需要追蹤你）；把朋友加入名單會自動幫對方開啟跟單。",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

/**
 * Remove uses the error color, while add below uses the default button color.
 */
internal val removeCloseFriendButtonText: @Composable RowScope.() -> Unit = {
                                    Text("移除", color = MaterialTheme.colorScheme.error)
                                }

internal val addCloseFriendButtonText: @Composable RowScope.() -> Unit = { Text("加入") }

internal val serverSaveButtonText: @Composable RowScope.() -> Unit = { Text("儲存") }

internal val serverCancelButtonText: @Composable RowScope.() -> Unit = { Text("取消") }

internal val serverDialogTitle: @Composable () -> Unit = { Text("伺服器位址") }

/**
 * The server address is only a placeholder shown while the field is empty, not a default value.
 */
internal val serverUrlPlaceholder: @Composable () -> Unit = { Text("http://10.0.2.2:8090") }
