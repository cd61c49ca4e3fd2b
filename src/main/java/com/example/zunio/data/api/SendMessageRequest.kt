/*
 * Body for sending a message: a client-chosen id plus optional text and an optional attachment id.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("client_message_id") val clientMessageId: String,
    val body: String? = null,
    @SerializedName("attachment_id") val attachmentId: Long? = null,
)
