package ru.cylalia.siberia.ai.data

/**
 * The portal's user; every field may be absent. profile holds the questionnaire's answers
 * (fullName, region, relation, anketaTicket, photo fields) as the portal sends them.
 */
data class UserDto(
    val id: String? = null,
    val phone: String? = null,
    val userType: String? = null,
    val cabinetKind: String? = null,
    val verificationStatus: String? = null,
    val profile: Map<String, Any?>? = null,
)
