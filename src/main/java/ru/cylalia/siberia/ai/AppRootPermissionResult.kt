/*
 * Permission result callback that ignores whether the permission was granted.
 */
package ru.cylalia.siberia.ai

internal object AppRootPermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}
