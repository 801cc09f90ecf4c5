/*
 * Holds fixed composable lambdas for the watch screen: its title, search icon, dialog button
 * labels, swipe background, and the headlines and icons of its alert, move and remove entries.
 * Because they are vals on an object, each lambda is built once and reused across recompositions.
 * None of them keeps state, and colors are read from MaterialTheme while composing, so they follow
 * the current theme.
 */
package com.oblera.mobile.ui.screens.watch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Shared, stateless composable lambdas used by the watch screen.
 */
internal object ComposableSingletonsWatchScreenKt {

    internal val watchTitle: @Composable () -> Unit = {
        Text("\u95dc\u6ce8", fontWeight = FontWeight.Bold)
    }

    /**
     * The non-null contentDescription gives screen readers a label for this icon-only control.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = "\u641c\u5c0b\u80a1\u7968\u6216\u4f7f\u7528\u8005")
    }

    /**
     * The RowScope receiver lets this lambda fill a slot that expects row content, such as a
     * Material3 button's content parameter.
     */
    internal val removeButtonText: @Composable RowScope.() -> Unit = {
        Text("\u79fb\u9664", color = MaterialTheme.colorScheme.error)
    }

    /**
     * No color is passed, so the label takes the content color supplied by the enclosing button.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    /**
     * Uses the default text color, so it reads as a neutral dialog title.
     */
    internal val removeDialogTitle: @Composable () -> Unit = {
        Text("\u79fb\u9664\u95dc\u6ce8")
    }

    /** Background shown behind a row while it is swiped to dismiss. */
    internal val swipeRemoveBackground: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(12.dp))
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // With CenterEnd alignment and 20.dp horizontal padding, the icon sits near the
            // trailing edge, while the 12.dp rounded error-container fill covers the whole area.
            Icon(
                Icons.Filled.Delete,
                contentDescription = "\u79fb\u9664",
                tint = MaterialTheme.colorScheme.onErrorContainer
            )
        }
    }

    internal val setAlertHeadline: @Composable () -> Unit = {
        Text("\u8a2d\u5b9a\u50f9\u5230\u901a\u77e5")
    }

    /**
     * A null contentDescription marks the icon as decorative, so any spoken label has to come from
     * nearby text.
     */
    internal val setAlertIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.NotificationsActive, contentDescription = null)
    }

    internal val moveUpIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
    }

    internal val moveDownIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
    }

    /**
     * Same text as removeDialogTitle, but drawn in the error color.
     */
    internal val removeHeadline: @Composable () -> Unit = {
        Text("\u79fb\u9664\u95dc\u6ce8", color = MaterialTheme.colorScheme.error)
    }

    /**
     * The error tint matches the color of removeHeadline.
     */
    internal val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
}
