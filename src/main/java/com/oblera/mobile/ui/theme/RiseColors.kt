package com.oblera.mobile.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.oblera.mobile.util.Direction

private val Red = Color(0xFFE5484D)
private val Green = Color(0xFF30A46C)

/** The colours of a rise ([up]) and a fall ([down]). */
data class RiseColors(val up: Color, val down: Color) {
    /** The colour of [dir]; [neutral] for no change. */
    fun of(dir: Direction, neutral: Color): Color = when (dir) {
        Direction.UP -> up
        Direction.DOWN -> down
        Direction.FLAT -> neutral
    }
}

/** "tw": a rise shows red and a fall green, as in Taiwan; any other convention the reverse. */
fun riseColors(conv: String): RiseColors =
    if (conv == "tw") RiseColors(up = Red, down = Green) else RiseColors(up = Green, down = Red)

val LocalRiseColors = staticCompositionLocalOf { riseColors("tw") }
