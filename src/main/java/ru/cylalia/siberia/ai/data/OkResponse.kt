/*
 * Bare success reply from the server; ok is true unless given otherwise.
 */
package ru.cylalia.siberia.ai.data

data class OkResponse(val ok: Boolean = true)
