/*
 * Gson model of one message, where id, sender id and type are non-nullable, while conversation id,
 * client id, body, attachment and creation time may be null.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class MessageDto(
    val id: Long,
    @SerializedName("conversation_id") val conversationId: Long? = null,
    @SerializedName("sender_id") val senderId: Long,
    @SerializedName("client_message_id") val clientMessageId: String? = null,
    val type: String,
    val body: String? = null,
    val attachment: AttachmentDto? = null,
    @SerializedName("is_deleted") val isDeleted: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null
)
