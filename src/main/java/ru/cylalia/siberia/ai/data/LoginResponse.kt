/*
 * Login reply with optional token and user, plus a cabinet-choice flag and list.
 */
package ru.cylalia.siberia.ai.data

data class LoginResponse(
    val ok: Boolean = true,
    val token: String? = null,
    val user: UserDto? = null,
    val needCabinetChoice: Boolean = false,
    val cabinets: List<CabinetChoiceDto> = emptyList(),
)
