/*
 * Wraps the chat endpoints of ZunioApi and turns each call into a Result for callers. Every public
 * method catches failures as Result.failure but rethrows CancellationException, so coroutine
 * cancellation still propagates. Responses pass through unwrap, which returns the envelope's data
 * or throws from unwrapError, which builds a readable message from whichever error body is
 * present. Attachment sends run in two steps: first the upload (uploadUri or uploadFile) returns
 * an AttachmentDto, then its id goes into SendMessageRequest. messagesPage reads the envelope
 * directly because it also needs the meta map.
 */
package com.example.zunio.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.example.zunio.data.api.ApiEnvelope
import com.example.zunio.data.api.ApiErrors
import com.example.zunio.data.api.AttachmentDto
import com.example.zunio.data.api.ConversationDto
import com.example.zunio.data.api.MarkReadRequest
import com.example.zunio.data.api.MessageDto
import com.example.zunio.data.api.MessagesPage
import com.example.zunio.data.api.OpenConversationRequest
import com.example.zunio.data.api.SendMessageRequest
import com.example.zunio.data.api.UserPublicDto
import com.example.zunio.data.api.ZunioApi
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.BufferedSink
import okio.source
import retrofit2.Response

class ChatRepository(
    private val api: ZunioApi,
    private val appContext: Context,
) {
    /**
     * Used only in unwrapError, to parse error bodies that Retrofit does not convert.
     */
    private val gson = Gson()

    /**
     * This try/catch shape repeats in every public method: a failed or data-less response throws
     * inside unwrap and becomes Result.failure.
     */
    suspend fun conversations(): Result<List<ConversationDto>> = try {
        Result.success(unwrap(api.conversations()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun searchUsers(nickname: String): Result<List<UserPublicDto>> = try {
        Result.success(unwrap(api.searchUsers(nickname)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun openConversation(userId: Long): Result<ConversationDto> = try {
        Result.success(unwrap(api.openConversation(OpenConversationRequest(userId))))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun acceptConversation(conversationId: Long): Result<ConversationDto> = try {
        Result.success(unwrap(api.acceptConversation(conversationId)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun rejectConversation(conversationId: Long): Result<ConversationDto> = try {
        Result.success(unwrap(api.rejectConversation(conversationId)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Delegates to messagesPage and keeps only the message list, so the read marker and status in
     * meta are dropped.
     */
    suspend fun messages(conversationId: Long): Result<List<MessageDto>> = try {
        Result.success(messagesPage(conversationId).getOrThrow().messages)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun messagesPage(conversationId: Long): Result<MessagesPage> = try {
        val response = api.messages(conversationId)
        val body = response.body()
        // A successful response with a null data field counts as a failure here too.
        if (!response.isSuccessful || body?.data == null) {
            throw unwrapError(response)
        }
        Result.success(
            MessagesPage(
                // The page is handed out in reversed order.
                messages = body.data.asReversed(),
                peerLastReadMessageId = metaLong(body.meta, "peer_last_read_message_id"),
                conversationStatus = body.meta?.get("conversation_status") as? String,
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun sendText(conversationId: Long, text: String): Result<MessageDto> = try {
        // Each call generates a new random UUID string, so calling sendText twice sends two
        // different keys.
        val key = UUID.randomUUID().toString()
        Result.success(unwrap(api.sendMessage(conversationId, SendMessageRequest(key, text))))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun sendAttachment(
        conversationId: Long,
        uri: Uri,
        caption: String? = null,
    ): Result<MessageDto> = try {
        // The upload must finish before the message is sent; if it throws, no message request is
        // made.
        val attachment = uploadUri(uri)
        val key = UUID.randomUUID().toString()
        Result.success(
            unwrap(
                api.sendMessage(
                    conversationId,
                    SendMessageRequest(
                        key,
                        caption?.takeIf { it.isNotBlank() },
                        attachment.id,
                    ),
                ),
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun sendFileAttachment(
        conversationId: Long,
        file: File,
        mimeType: String,
        caption: String? = null,
    ): Result<MessageDto> = try {
        val attachment = uploadFile(file, mimeType)
        val key = UUID.randomUUID().toString()
        Result.success(
            unwrap(
                api.sendMessage(
                    conversationId,
                    SendMessageRequest(
                        key,
                        caption?.takeIf { it.isNotBlank() },
                        attachment.id,
                    ),
                ),
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun markRead(conversationId: Long, upToMessageId: Long): Result<Unit> = try {
        // The returned data is discarded, but unwrap still throws if it is null, so such a
        // response becomes a failure.
        unwrap(api.markRead(conversationId, MarkReadRequest(upToMessageId)))
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    private suspend fun uploadUri(uri: Uri): AttachmentDto {
        val resolver = appContext.contentResolver
        // The MIME type is chosen in order: the resolver's type, then a guess from the display
        // name's extension, then a generic binary type.
        val mime = resolver.getType(uri)
            ?: guessMimeFromName(queryDisplayName(uri))
            ?: "application/octet-stream"
        // Uses a timestamp when the provider gives no display name and the URI has no last path
        // segment.
        val fileName = queryDisplayName(uri) ?: "upload_${System.currentTimeMillis()}"
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            // Each call to writeTo opens a fresh stream, so writing the body again reads the
            // content from the start. A null stream makes the write fail with an error.
            override fun writeTo(sink: BufferedSink) {
                resolver.openInputStream(uri)?.use { input -> sink.writeAll(input.source()) }
                    ?: error("Nu pot citi fișierul selectat.")
            }
        }
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        return unwrap(api.uploadAttachment(part))
    }

    private suspend fun uploadFile(file: File, mimeType: String): AttachmentDto {
        val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
        // The multipart field name "file" matches the one uploadUri uses.
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        return unwrap(api.uploadAttachment(part))
    }

    private fun queryDisplayName(uri: Uri): String? {
        val cursor = appContext.contentResolver.query(uri, null, null, null, null)
            ?: return uri.lastPathSegment
        cursor.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // Only the first row is read; a missing DISPLAY_NAME column or an empty cursor also
            // falls through to the last path segment.
            if (index >= 0 && it.moveToFirst()) {
                return it.getString(index)
            }
        }
        return uri.lastPathSegment
    }

    private fun guessMimeFromName(name: String?): String? {
        // For example, "Photo.JPG" gives "jpg". A name with no dot gives "", because
        // substringAfterLast returns its default when the delimiter is absent, and the method then
        // returns null.
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (ext.isBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    /**
     * For example, 42 or 7.9 give 42 and 7, "42" gives 42, and "abc", a missing key or a null map
     * all give 0.
     */
    private fun metaLong(meta: Map<String, Any>?, key: String): Long {
        val value = meta?.get(key) ?: return 0L
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    private fun <T> unwrap(response: Response<ApiEnvelope<T>>): T =
        response.body()?.data?.takeIf { response.isSuccessful }
            ?: throw unwrapError(response)

    private fun <T> unwrapError(response: Response<ApiEnvelope<T>>): IllegalStateException {
        val body = response.body()
        // string() consumes the error body, so it can be read only this once.
        val errJson = response.errorBody()?.string()
        val parsed = runCatching {
            if (errJson.isNullOrBlank()) null else gson.fromJson(errJson, ApiEnvelope::class.java)
        }.getOrNull()
        val code = body?.error?.code ?: parsed?.error?.code
        // Message precedence: the parsed body's message, then the error JSON's message, then the
        // first field error from either, then a status-code text such as "Request failed (500)".
        // For example, an error JSON with only errors {"text":["too long"]} yields "too long".
        val raw = body?.error?.message
            ?: parsed?.error?.message
            ?: body?.error?.errors?.values?.flatten()?.firstOrNull()
            ?: parsed?.error?.errors?.values?.flatten()?.firstOrNull()
            ?: "Request failed (${response.code()})"
        // Passes the error code along, when either source has one, with the raw text to
        // ApiErrors.friendlyMessage, and wraps the result as IllegalStateException.
        return IllegalStateException(ApiErrors.friendlyMessage(raw, code))
    }
}
