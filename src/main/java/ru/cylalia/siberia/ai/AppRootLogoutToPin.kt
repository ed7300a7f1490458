package ru.cylalia.siberia.ai

internal object AppRootLogoutToPin : Function1<androidx.navigation.NavOptionsBuilder, Unit> {
    override fun invoke(`$this$navigate`: androidx.navigation.NavOptionsBuilder) {
        // Pops by numeric id 0, inclusive, unlike the route-named pops elsewhere.
        `$this$navigate`.popUpTo(0) { inclusive = true }
    }
}
