package ru.cylalia.siberia.ai.data

// --- Уведомления участника ---

data class UnreadCountResponse(
    val ok: Boolean = true,
    val count: Int = 0,
)
