/*
 * Shared brand colors, given as ARGB constants for the theme and screens.
 */
package com.example.zunio.ui.theme

import androidx.compose.ui.graphics.Color

val ZunioPurple = Color(0xFF6C3FD1)
val ZunioPurpleSoft = Color(0xFFEDE6FB)
val ZunioMuted = Color(0xFF6E6A7C)
val ZunioStroke = Color(0xFFD9D4E6)
