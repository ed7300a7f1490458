package ru.cylalia.siberia.ai

internal object AppRootGoCabinet : Function1<androidx.navigation.NavOptionsBuilder, Unit> {
    override fun invoke(`$this$navigate`: androidx.navigation.NavOptionsBuilder) {
        // Avoids stacking a second copy when already on top, keeping main underneath.
        `$this$navigate`.launchSingleTop = true
        `$this$navigate`.popUpTo("main") { inclusive = false }
    }
}
