/*
 * Registration body: annotated fields go out under snake_case names, and device_name defaults to
 * android.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val email: String,
    val nickname: String,
    val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
    @SerializedName("device_name") val deviceName: String = "android",
)
