/*
 * A message attachment from the API; the JSON key mime_type maps to mimeType.
 */
package com.example.zunio.data.api

import com.google.gson.annotations.SerializedName

data class AttachmentDto(
    val id: Long,
    val url: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    val name: String? = null,
)
