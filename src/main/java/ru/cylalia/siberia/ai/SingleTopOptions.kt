package ru.cylalia.siberia.ai

import androidx.navigation.NavOptionsBuilder

/** Опции навигации: `launchSingleTop = true`, без повторного экрана на вершине стека. */
internal object SingleTopOptions : (NavOptionsBuilder) -> Unit {
  /**
   * Single-top reuses the top entry instead of pushing a duplicate.
   */
  override fun invoke(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
  }
}
