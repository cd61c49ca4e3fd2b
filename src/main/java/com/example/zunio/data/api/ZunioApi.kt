/*
 * Declares the server's HTTP endpoints for Retrofit, each as a suspend function that returns the
 * raw Response so callers can check the status before reading the ApiEnvelope body. Paths have no
 * leading slash, so Retrofit resolves them against its base URL. The calls cover auth, the current
 * profile, user lookup, conversation requests with accept and reject, message history, sending,
 * read marking, deletion and uploads.
 */
package com.example.zunio.data.api

import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ZunioApi {
    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<ApiEnvelope<AuthPayload>>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<ApiEnvelope<AuthPayload>>

    @POST("auth/logout")
    suspend fun logout(): Response<ApiEnvelope<Map<String, String>>>

    @POST("auth/email/resend")
    suspend fun resendVerification(): Response<ApiEnvelope<Map<String, String>>>

    @GET("me")
    suspend fun me(): Response<ApiEnvelope<UserMeDto>>

    /**
     * The caller sets the part's form field name when it builds the MultipartBody.Part.
     */
    @Multipart
    @POST("me/avatar")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): Response<ApiEnvelope<UserMeDto>>

    /**
     * Retrofit URL-encodes the nickname into the query string.
     */
    @GET("users")
    suspend fun searchUsers(@Query("nickname") nickname: String): Response<ApiEnvelope<List<UserPublicDto>>>

    @GET("nicknames/availability")
    suspend fun nicknameAvailability(@Query("nickname") nickname: String): Response<ApiEnvelope<NicknameAvailabilityDto>>

    @POST("conversations")
    suspend fun openConversation(@Body body: OpenConversationRequest): Response<ApiEnvelope<ConversationDto>>

    /**
     * Accept and reject both return the resulting ConversationDto.
     */
    @POST("conversations/{id}/accept")
    suspend fun acceptConversation(@Path("id") id: Long): Response<ApiEnvelope<ConversationDto>>

    @POST("conversations/{id}/reject")
    suspend fun rejectConversation(@Path("id") id: Long): Response<ApiEnvelope<ConversationDto>>

    @GET("conversations")
    suspend fun conversations(): Response<ApiEnvelope<List<ConversationDto>>>

    /**
     * A null beforeId leaves out before_id entirely, so messages(7) sends
     * conversations/7/messages?limit=50.
     */
    @GET("conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: Long,
        @Query("before_id") beforeId: Long? = null,
        @Query("limit") limit: Int = 50,
    ): Response<ApiEnvelope<List<MessageDto>>>

    @POST("conversations/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: Long,
        @Body body: SendMessageRequest,
    ): Response<ApiEnvelope<MessageDto>>

    @POST("conversations/{id}/read")
    suspend fun markRead(
        @Path("id") id: Long,
        @Body body: MarkReadRequest,
    ): Response<ApiEnvelope<ConversationDto>>

    @DELETE("messages/{id}")
    suspend fun deleteMessage(@Path("id") id: Long): Response<ApiEnvelope<MessageDto>>

    /**
     * Returns an AttachmentDto, and SendMessageRequest refers to attachments by attachmentId.
     */
    @Multipart
    @POST("attachments")
    suspend fun uploadAttachment(@Part file: MultipartBody.Part): Response<ApiEnvelope<AttachmentDto>>
}
