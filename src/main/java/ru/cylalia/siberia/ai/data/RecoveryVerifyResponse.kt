/*
 * Result of verifying a recovery code, including whether a cabinet must be chosen from the listed
 * cabinets.
 */
package ru.cylalia.siberia.ai.data

data class RecoveryVerifyResponse(
    val ok: Boolean = true,
    val phone: String? = null,
    val verified: Boolean = false,
    val needCabinetChoice: Boolean = false,
    val cabinets: List<CabinetChoiceDto> = emptyList(),
    val cabinetKind: String? = null,
)
