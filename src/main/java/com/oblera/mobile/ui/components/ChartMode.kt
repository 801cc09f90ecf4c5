package com.oblera.mobile.ui.components

/** How TradingChart draws its bars. */
enum class ChartMode { CANDLE, LINE }

/** The price range a chart shows: [hi] at the top, [lo] at the bottom, [span] = hi - lo (never 0). */
data class ChartDomain(val hi: Double, val lo: Double, val span: Double)
