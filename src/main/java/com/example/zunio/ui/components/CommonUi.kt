/*
 * Shared Compose building blocks for the app's screens: a themed outlined text field, a circular
 * avatar that shows a remote image or a letter fallback, and two string helpers for picking a
 * display name and versioning avatar URLs. The composables hold no state of their own, so callers
 * own the text value and click handlers and pass them in.
 */
package com.example.zunio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.zunio.ui.theme.ZunioMuted
import com.example.zunio.ui.theme.ZunioPurple
import com.example.zunio.ui.theme.ZunioPurpleSoft
import com.example.zunio.ui.theme.ZunioStroke

/**
 * Controlled field: it shows only the value the caller passes, so typed text appears only after
 * the caller stores what onValueChange delivers and recomposes with it.
 */
@Composable
fun ZunioTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    singleLine: Boolean = true,
) {
    // A null leadingIcon stays null rather than becoming an empty lambda, so no icon slot is
    // reserved; the icon is decorative and gets no content description.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = singleLine,
        placeholder = { Text(placeholder, color = ZunioMuted) },
        leadingIcon = leadingIcon?.let { icon ->
            { Icon(icon, contentDescription = null, tint = ZunioMuted) }
        },
        trailingIcon = trailingIcon,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = Color.White,
            focusedContainerColor = Color.White,
            focusedBorderColor = ZunioPurple,
            unfocusedBorderColor = ZunioStroke,
            cursorColor = ZunioPurple,
        ),
    )
}

@Composable
fun AvatarBubble(
    name: String,
    imageUrl: String?,
    size: Dp = 48.dp,
    onClick: (() -> Unit)? = null,
) {
    // Takes the first non-whitespace character, uppercased, so "  ana" gives "A"; an empty or
    // blank name gives "?".
    val initial = name.trim().firstOrNull()?.uppercase() ?: "?"
    // The click handler is added only when one is supplied, so passive avatars get no ripple or
    // click semantics.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    // Clipping comes before the background and the click, so both stay inside the circle; both
    // branches share this modifier and render at the same size.
    val bubbleModifier = Modifier
        .size(size)
        .clip(CircleShape)
        .background(ZunioPurpleSoft)
        .then(clickMod)
    // A blank URL counts as missing, so the letter fallback is drawn instead of a request for an
    // empty address.
    if (!imageUrl.isNullOrBlank()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = name,
            modifier = bubbleModifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(
            contentAlignment = Alignment.Center,
            modifier = bubbleModifier,
        ) {
            // The font size scales with the bubble, for example 48dp / 2.4 gives 20sp.
            Text(
                text = initial,
                color = ZunioPurple,
                fontSize = (size.value / 2.4f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A blank display name falls back to the nickname, just as a null one does.
 */
fun displayNameOf(displayName: String?, nickname: String): String =
    if (!displayName.isNullOrBlank()) displayName else nickname

/**
 * Appends a `v=` query parameter to the avatar URL. When the same URL is
 * reused for a new picture, Coil would otherwise serve the old image from
 * its cache, so callers pass a [version] that changes when the avatar
 * changes. Returns null for a null or blank [url].
 */
fun avatarUrlWithCacheBust(url: String?, version: Any? = System.currentTimeMillis()): String? {
    if (url.isNullOrBlank()) return null
    // Reuses an existing query string, so "a.png?s=1" with version 7 becomes "a.png?s=1&v=7", and
    // "a.png" becomes "a.png?v=7"; with the default time-based version, each call yields a
    // different URL.
    val sep = if (url.contains('?')) '&' else '?'
    return "$url${sep}v=$version"
}
