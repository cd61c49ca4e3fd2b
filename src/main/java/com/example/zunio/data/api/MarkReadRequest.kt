/*
 * Request body that carries one message id under up_to_message_id.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class MarkReadRequest(
    @SerializedName("up_to_message_id") val upToMessageId: Long
)
