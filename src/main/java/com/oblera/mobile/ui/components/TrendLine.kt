/*
 * Maps the closing prices to points in the canvas box and joins them into one path. X is spread
 * evenly by index, and y comes from each close's place between the min and max.
 */
package com.oblera.mobile.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.oblera.mobile.data.model.KBar

private const val POINTS = 24

/**
 * k 线宏观趋势小折线。以最近 24 根收盘价归一化画一条
 * 细线,不画坐标轴/数值,仅作"宏观走向"的视觉参考。无数据(<2 点)时不绘制。
 */
@Composable
fun TrendLine(
    bars: List<KBar>,
    color: Color,
    modifier: Modifier = Modifier.size(width = 62.dp, height = 30.dp),
) {
    Canvas(modifier) {
        val closes = bars.takeLast(POINTS).map { it.close }
        if (closes.size < 2) return@Canvas
        val pad = 1.dp.toPx()
        val w = size.width - pad * 2
        // Height keeps 3dp free at the top and bottom, while width keeps only 1dp per side.
        val h = size.height - 3.dp.toPx() * 2
        val max = closes.max()
        val min = closes.min()
        // A flat series has a span of 0. Falling back to 1 keeps the division finite and puts
        // every point on the bottom edge.
        val span = (max - min).takeIf { it != 0.0 } ?: 1.0
        val path = Path()
        closes.forEachIndexed { i, v ->
            val x = pad + w * (i.toFloat() / (closes.size - 1))
            // Canvas y grows downward, so the highest close lands at 3dp and the lowest at 3dp +
            // h.
            val y = 3.dp.toPx() + h - (h * ((v - min) / span)).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path, color,
            style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
