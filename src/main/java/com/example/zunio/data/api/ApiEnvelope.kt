package com.example.zunio.data.api

/**
 * Every answer of the server: data on success, error on failure, and meta on the message page.
 */
data class ApiEnvelope<T>(
    val data: T? = null,
    val error: ApiError? = null,
    val meta: Map<String, Any>? = null,
)

data class ApiError(
    val code: String? = null,
    val message: String? = null,
    val errors: Map<String, List<String>>? = null,
)
