/*
 * User as seen by others, returned by nickname search, without UserMeDto's email and createdAt
 * fields.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class UserPublicDto(
    val id: Long,
    val nickname: String,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
)
