/*
 * A cabinet counts as unlocked only when the status equals exactly "verified"; a null user or
 * status gives false.
 */
package ru.cylalia.siberia.ai.data

object CabinetAccess {
    fun isUnlocked(user: UserDto?): Boolean = user?.verificationStatus == "verified"
    fun isUnlocked(status: String?): Boolean = status == "verified"
}
