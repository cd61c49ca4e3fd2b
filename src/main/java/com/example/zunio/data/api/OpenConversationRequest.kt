/*
 * Body naming which user to open a conversation with, sent as user_id.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class OpenConversationRequest(
    @SerializedName("user_id") val userId: Long,
)
