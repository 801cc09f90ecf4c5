package com.oblera.mobile.ui.screens.auth

/** Sample account for the development login path. */
internal data class DemoAccount(val name: String, val email: String)
