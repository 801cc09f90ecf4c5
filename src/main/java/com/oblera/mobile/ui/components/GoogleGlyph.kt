/*
 * Draws a four-color "G" on a square canvas: stroked arcs form the ring with an opening on the
 * right, and a filled blue rectangle forms the crossbar, all sized from the canvas.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Google brand colors
private val GBlue = Color(0xFF4285F4)
private val GGreen = Color(0xFF34A853)
private val GYellow = Color(0xFFFBBC05)
private val GRed = Color(0xFFEA4335)

/** Multi-color Google "G" drawn from arcs and a crossbar. */
@Composable
fun GoogleGlyph(iconSize: Dp = 20.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(iconSize)) {
        val stroke = size.width * 0.2f
        val inset = stroke / 2f
        // Strokes straddle their path, so the oval shrinks by one stroke and shifts by half a
        // stroke: at 100 px it is 80 px at (10, 10), keeping the ring within 0–100.
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val arcTopLeft = Offset(inset, inset)
        val strokeStyle = Stroke(width = stroke)

        // Colored arc segments; angles in degrees, clockwise from 3 o'clock.
        drawArc(GBlue, startAngle = -40f, sweepAngle = 40f, useCenter = false, topLeft = arcTopLeft, size = arcSize, style = strokeStyle)
        // Where ranges overlap the later draw wins: yellow covers red at 205–210°, and green
        // covers yellow at 140–145°.
        drawArc(GRed, startAngle = 205f, sweepAngle = 110f, useCenter = false, topLeft = arcTopLeft, size = arcSize, style = strokeStyle)
        drawArc(GYellow, startAngle = 140f, sweepAngle = 70f, useCenter = false, topLeft = arcTopLeft, size = arcSize, style = strokeStyle)
        drawArc(GGreen, startAngle = 45f, sweepAngle = 100f, useCenter = false, topLeft = arcTopLeft, size = arcSize, style = strokeStyle)

        // Crossbar of the "G".
        val barY = size.height * 0.5f - inset
        drawRect(
            color = GBlue,
            topLeft = Offset(size.width * 0.5f, barY),
            size = Size(size.width * 0.5f - inset / 2f, stroke),
        )
    }
}
