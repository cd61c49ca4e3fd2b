/*
 * Names each navigation destination with the route string used to reach it.
 */
package com.example.zunio.ui.navigation

sealed class Routes(val route: String) {
    data object Splash : Routes("splash")
    data object Register : Routes("register")
    data object Login : Routes("login")
    data object Home : Routes("home")
    data object Chat : Routes("chat")
}
