/*
 * Profile of the current user, returned by the me and uploadAvatar calls; most fields are
 * optional, and createdAt stays a raw string.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class UserMeDto(
    val id: Long,
    val email: String? = null,
    @SerializedName("email_verified") val emailVerified: Boolean = false,
    val nickname: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
)
