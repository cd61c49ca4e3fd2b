/*
 * Login request body, where device_name is "android" unless another value is passed.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "android"
)
