/*
 * Gson model of the auth response: the user, a token and an optional token_type.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class AuthPayload(
    val user: UserMeDto,
    val token: String,
    @SerializedName("token_type") val tokenType: String? = null
)
