/*
 * Gson model of one conversation as the current user sees it: the peer, the last message and its
 * time, an unread count, and both sides' last-read message ids. Snake_case JSON keys map to these
 * fields through SerializedName.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    val id: Long,
    val status: String = "active",
    @SerializedName("initiated_by") val initiatedBy: Long? = null,
    @SerializedName("is_incoming_request") val isIncomingRequest: Boolean = false,
    val peer: UserPublicDto,
    @SerializedName("last_message") val lastMessage: MessageDto? = null,
    @SerializedName("last_message_at") val lastMessageAt: String? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("my_last_read_message_id") val myLastReadMessageId: Long = 0,
    @SerializedName("peer_last_read_message_id") val peerLastReadMessageId: Long = 0
) {
    /**
     * These are exact string matches, so any status other than these three leaves all three flags
     * false.
     */
    val isPending get() = status == "pending"
    val isRejected get() = status == "rejected"
    val isActive get() = status == "active"
}
