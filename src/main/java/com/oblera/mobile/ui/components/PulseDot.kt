/*
 * Draws a circular dot in the given color; while pulsing is true its opacity fades from full to
 * 0.3 and back forever, otherwise it stays fully opaque.
 */
package com.oblera.mobile.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PulseDot(
    color: Color,
    pulsing: Boolean,
    dotSize: Dp = 8.dp,
    modifier: Modifier = Modifier,
) {
    // The transition is remembered only inside this branch, so turning pulsing off drops it and
    // turning it back on restarts the fade from 1.
    val alpha = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "pulse")
        // Each leg takes 900 ms and Reverse plays it back, so one full fade out and in lasts 1.8
        // s.
        val value by transition.animateFloat(
            initialValue = 1f,
            targetValue = 0.3f,
            animationSpec = infiniteRepeatable(
                animation = tween(900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulseAlpha",
        )
        value
    } else 1f

    Box(
        modifier = modifier
            .size(dotSize)
            .graphicsLayer { this.alpha = alpha }
            .background(color, CircleShape),
    )
}
