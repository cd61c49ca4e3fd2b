/*
 * Wraps the account API calls (sign-up, login, profile fetch, avatar upload, verification resend,
 * nickname check, logout) and returns most of them as a Result. Every response passes through
 * unwrap, which either returns the envelope data or throws a readable error. After login or
 * registration, the token and the user serialized as JSON are saved in TokenStore, which
 * hasSession later reads. Each runCatching block rethrows CancellationException from onFailure
 * instead of keeping it in the Result.
 */
package com.example.zunio.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.example.zunio.data.api.ApiEnvelope
import com.example.zunio.data.api.ApiErrors
import com.example.zunio.data.api.AuthPayload
import com.example.zunio.data.api.LoginRequest
import com.example.zunio.data.api.RegisterRequest
import com.example.zunio.data.api.UserMeDto
import com.example.zunio.data.api.ZunioApi
import com.example.zunio.data.local.TokenStore
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import retrofit2.Response

class AuthRepository(
    private val api: ZunioApi,
    private val tokenStore: TokenStore,
    private val appContext: Context,
) {
    private val gson = Gson()

    suspend fun register(
        email: String,
        nickname: String,
        password: String,
        passwordConfirmation: String,
    ): Result<AuthPayload> {
        // Email and nickname are trimmed but passwords are sent as typed; auth is saved only after
        // unwrap returns, so a failed registration leaves stored credentials untouched.
        return runCatching {
            val data = unwrap(
                api.register(
                    RegisterRequest(
                        email = email.trim(),
                        nickname = nickname.trim(),
                        password = password,
                        passwordConfirmation = passwordConfirmation,
                    ),
                ),
            )
            tokenStore.saveAuth(data.token, gson.toJson(data.user))
            data
        }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun login(email: String, password: String): Result<AuthPayload> = runCatching {
        val data = unwrap(api.login(LoginRequest(email.trim(), password)))
        tokenStore.saveAuth(data.token, gson.toJson(data.user))
        data
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun me(): Result<UserMeDto> = runCatching {
        unwrap(api.me())
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun uploadAvatar(uri: Uri): Result<UserMeDto> = runCatching {
        val resolver = appContext.contentResolver
        // The MIME type falls back in order: the resolver's type, then the display name's
        // extension (for example "photo.PNG" gives "png", which maps to image/png), then
        // image/jpeg.
        val mime = resolver.getType(uri)
            ?: guessMime(queryName(uri))
            ?: "image/jpeg"
        val filename = queryName(uri) ?: "avatar.jpg"
        val body = object : RequestBody() {
            override fun contentType() = mime.toMediaTypeOrNull()
            // The stream is opened inside writeTo, so the Uri is read again each time the body is
            // written, and a null stream fails the request through error.
            override fun writeTo(sink: BufferedSink) {
                resolver.openInputStream(uri)?.use { input -> sink.writeAll(input.source()) }
                    ?: error("Nu pot citi imaginea.")
            }
        }
        val part = MultipartBody.Part.createFormData("avatar", filename, body)
        val user = unwrap(api.uploadAvatar(part))
        // The stored user is refreshed only when a non-blank token exists, so a user record is
        // never saved without a session token.
        tokenStore.token()?.takeIf { it.isNotBlank() }?.let { tok ->
            tokenStore.saveAuth(tok, gson.toJson(user))
        }
        user
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun resendVerification(): Result<Unit> = runCatching {
        unwrap(api.resendVerification())
        Unit
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun nicknameAvailable(nickname: String): Result<Boolean> = runCatching {
        unwrap(api.nicknameAvailability(nickname)).available
    }.onFailure { if (it is CancellationException) throw it }

    suspend fun logout() {
        // A failed server logout is discarded, so the local credentials are cleared either way.
        runCatching { api.logout() }
        tokenStore.clear()
    }

    /**
     * A blank stored token counts as no session.
     */
    suspend fun hasSession(): Boolean = !tokenStore.token().isNullOrBlank()

    private fun queryName(uri: Uri): String? {
        // If the query gives no cursor, has no display-name column or has no rows, the name comes
        // from the Uri's last path segment.
        val cursor = appContext.contentResolver.query(uri, null, null, null, null) ?: return uri.lastPathSegment
        cursor.use { c ->
            val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) return c.getString(idx)
        }
        return uri.lastPathSegment
    }

    private fun guessMime(name: String?): String? {
        if (name == null) return null
        // A name with no dot gives an empty extension, so "avatar" returns null.
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isBlank()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    private fun <T> unwrap(response: Response<ApiEnvelope<T>>): T {
        val body = response.body()
        // Success needs both an HTTP 2xx code and non-null data; a 2xx response without data takes
        // the error path.
        if (response.isSuccessful && body?.data != null) {
            return body.data
        }

        val errorJson = response.errorBody()?.string()
        // A malformed error body is parsed to null rather than thrown.
        val parsedError = runCatching { if (errorJson.isNullOrBlank()) null else gson.fromJson(errorJson, ApiEnvelope::class.java) }.getOrNull()
        val stableCode = body?.error?.code ?: parsedError?.error?.code
        // The message is chosen from the first available source: the envelope message, the first
        // field validation error, then a generic text with the HTTP code.
        val msg = body?.error?.message
            ?: parsedError?.error?.message
            ?: body?.error?.errors?.values?.flatten()?.firstOrNull()
            ?: parsedError?.error?.errors?.values?.flatten()?.firstOrNull()
            ?: "Request failed (${response.code()})"

        throw IllegalStateException(
            ApiErrors.friendlyMessage(msg, stableCode),
        )
    }
}
