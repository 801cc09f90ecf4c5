/*
 * Route patterns whose placeholders match the deep-link argument names, plus helpers that build
 * concrete routes for navigation.
 */
package com.oblera.mobile.ui.navigation

/**
 * 路由表:Home、Stock/User 详情、Search。
 * 深链 oblera://stock/NVDA、oblera://user/{id} 直达详情。
 */
object Routes {
    const val HOME = "home"
    const val STOCK = "stock/{symbol}"
    const val USER = "user/{id}"
    const val SEARCH = "search"

    fun stock(symbol: String) = "stock/$symbol"
    fun user(id: String) = "user/$id"
}
