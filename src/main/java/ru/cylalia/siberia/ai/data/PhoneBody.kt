/*
 * Request body that carries only a phone number, with no PIN.
 */
package ru.cylalia.siberia.ai.data

data class PhoneBody(val phone: String)
