/*
 * Holds the server's answer on nickname availability, with an optional reason.
 */
package com.example.zunio.data.api

data class NicknameAvailabilityDto(
    val available: Boolean,
    val reason: String? = null,
)
