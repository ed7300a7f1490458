package ru.cylalia.siberia.ai

internal object AppRootGoPending : Function1<androidx.navigation.NavOptionsBuilder, Unit> {
    override fun invoke(`$this$navigate`: androidx.navigation.NavOptionsBuilder) {
        // Same options as the cabinet jump, so main stays the Back target.
        `$this$navigate`.launchSingleTop = true
        `$this$navigate`.popUpTo("main") { inclusive = false }
    }
}
