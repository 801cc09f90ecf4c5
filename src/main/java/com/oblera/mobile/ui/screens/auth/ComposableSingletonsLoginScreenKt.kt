/*
 * Keeps three composable lambdas as properties of one object, so each is built once when the
 * object initialises and every caller shares that same instance. Two lambdas take a RowScope
 * receiver, so they only fit a Row-based content slot such as a button's. The third takes no
 * receiver and can fill any plain composable slot. All three read their colours and text styles
 * from MaterialTheme when they run, so they follow the surrounding theme.
 */
package com.oblera.mobile.ui.screens.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.oblera.mobile.ui.components.GoogleGlyph

/** Shared composable lambdas used by the login screen. */
internal object ComposableSingletonsLoginScreenKt {
    // Content of the Google sign-in button.
    internal val googleButtonContent: @Composable RowScope.() -> Unit = {
        GoogleGlyph(21.dp)
        Spacer(Modifier.width(11.dp))
        Text(
            "\u4f7f\u7528 Google \u5e33\u865f\u767b\u5165",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    // Content of the demo account text button.
    internal val demoAccountButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "\u4f7f\u7528\u793a\u7bc4\u5e33\u865f\uff08\u958b\u767c\uff09",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Unlike the two lambdas above, this one has no RowScope receiver, so it suits a slot such as
     * a leading icon rather than Row content.
     */
    internal val otherAccountIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // A null contentDescription makes accessibility services treat the icon as decorative.
            // The onSurfaceVariant tint keeps it in line with the theme.
            Icon(
                Icons.Filled.PersonAdd,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
