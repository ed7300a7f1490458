/*
 * Result of creating an application: a success flag and an optional ticket number and id.
 */
package ru.cylalia.siberia.ai.data

data class ApplicationCreateResponse(
    val ok: Boolean = true,
    val ticketNumber: String? = null,
    val applicationId: String? = null,
)
