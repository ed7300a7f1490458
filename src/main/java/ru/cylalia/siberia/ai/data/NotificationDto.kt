/*
 * Holds one notification; only the id is required, and a missing unread flag means unread.
 */
package ru.cylalia.siberia.ai.data

data class NotificationDto(
    val id: String,
    val eventType: String? = null,
    val title: String? = null,
    val body: String? = null,
    val createdAt: String? = null,
    val unread: Boolean = true,
    val imageThumb: String? = null,
)
