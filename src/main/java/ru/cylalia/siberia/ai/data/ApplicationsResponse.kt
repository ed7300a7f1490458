/*
 * Wraps a list of applications; ok defaults to true, items to empty and cabinetLocked to false.
 */
package ru.cylalia.siberia.ai.data

data class ApplicationsResponse(
    val ok: Boolean = true,
    val items: List<ApplicationDto> = emptyList(),
    val cabinetLocked: Boolean = false,
)
