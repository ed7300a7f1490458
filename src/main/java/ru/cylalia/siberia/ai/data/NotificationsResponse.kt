/*
 * A notification list with its unread count; absent fields mean success, no items, zero.
 */
package ru.cylalia.siberia.ai.data

data class NotificationsResponse(
    val ok: Boolean = true,
    val items: List<NotificationDto> = emptyList(),
    val unreadCount: Int = 0,
)
