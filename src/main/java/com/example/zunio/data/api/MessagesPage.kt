/*
 * Messages, with the peer's last-read message id and an optional conversation status.
 */
package com.example.zunio.data.api

data class MessagesPage(
    val messages: List<MessageDto>,
    val peerLastReadMessageId: Long = 0L,
    val conversationStatus: String? = null
)
