package com.oblera.mobile.ui.components

/** Alert price level and direction shown on a chart. */
data class ChartAlertLine(val id: String, val price: Double, val isUp: Boolean)
