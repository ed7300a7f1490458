/*
 * Holds one application record; every field is a nullable string that defaults to null.
 */
package ru.cylalia.siberia.ai.data

data class ApplicationDto(
    val id: String? = null,
    val ticketNumber: String? = null,
    val type: String? = null,
    val status: String? = null,
    val description: String? = null,
    val adminNote: String? = null,
    val createdAt: String? = null,
)
