/*
 * Reply holding an optional user and a cabinetLocked flag, both defaulted.
 */
package ru.cylalia.siberia.ai.data

data class MeResponse(
    val ok: Boolean = true,
    val user: UserDto? = null,
    val cabinetLocked: Boolean = false,
)
