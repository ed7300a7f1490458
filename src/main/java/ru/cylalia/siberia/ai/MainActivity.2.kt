package ru.cylalia.siberia.ai

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.ApiClient
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CabinetAccess
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.notify.NotificationHelper
import ru.cylalia.siberia.ai.ui.theme.sand

/**
 * Корень приложения: читает сессию и CSRF, затем показывает навигацию
 * со стартовым экраном по состоянию онбординга и токена.
 */
@Composable
internal fun AppRoot(
    openNotifications: Boolean,
    onConsumeOpenNotifications: () -> Unit,
) {
    val context = LocalContext.current
    // Uses the application context so the remembered manager is not tied to the Activity.
    val prefs = remember { SessionManager(context.applicationContext) }
    val csrf = remember { CsrfStore() }
    val authState = remember { AuthCredentials() }
    val reactiveToken = remember { mutableStateOf<String?>(null) }
    val bootReady = remember { mutableStateOf(false) }
    val startRoute = remember { mutableStateOf("main") }
    val showNotifsOnEntry = remember { mutableStateOf(false) }

    val session by prefs.tokenFlow.collectAsState(initial = null)

    val scope = rememberCoroutineScope()
    val navController = rememberNavController()

    val svc = remember {
        ApiClient.create("https://portal.example/", "https://portal.example", authState)
    }

    // The client token follows the in-memory token when set and falls back to the stored session
    // flow; it re-runs whenever either one changes.
    LaunchedEffect(reactiveToken.value, session) { authState.updateToken(reactiveToken.value ?: session) }
    LaunchedEffect(csrf.token) { authState.updateCsrf(csrf.token) }

    // Загрузка сессии и CSRF до показа навигации
    LaunchedEffect(Unit) {
        try {
            val onboardingDone = prefs.onboardingDoneFlow.first()
            reactiveToken.value = prefs.token()
            authState.updateToken(reactiveToken.value)
            authState.updateCsrf(prefs.csrf())
            csrf.token = authState.csrf.orEmpty()
            // Unfinished onboarding wins over a stored token; a token that is null or blank starts
            // on main, and any other token starts on the cabinet.
            startRoute.value = when {
                !onboardingDone -> "onboarding"
                reactiveToken.value.isNullOrBlank() -> "main"
                else -> "cabinet"
            }
        } catch (_: Exception) {
            // Any failure while reading stored state restarts from onboarding rather than leaving
            // the route undecided.
            startRoute.value = "onboarding"
        }
        // A failed CSRF fetch is ignored so that boot always completes and the UI still appears.
        try {
            csrf.ensure(svc, prefs, authState)
        } catch (_: Exception) {
        }
        // The NavHost is only built after this point, so startDestination is read once, with its
        // final value.
        bootReady.value = true
    }

    // Waits for boot so that navigate is never called before the NavHost exists.
    LaunchedEffect(openNotifications, bootReady.value) {
        if (!bootReady.value) return@LaunchedEffect
        if (!openNotifications) return@LaunchedEffect
        showNotifsOnEntry.value = true
        // The request is consumed right away, so a later recomposition does not repeat it.
        onConsumeOpenNotifications()
        // Without a token the flag stays set and the user remains on the start route.
        if (!(reactiveToken.value ?: session).isNullOrBlank()) {
            navController.navigate("cabinet") {
                // Main stays beneath the cabinet, and launchSingleTop prevents a second cabinet
                // entry.
                popUpTo("main") { inclusive = false }
                launchSingleTop = true
            }
        }
    }

    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    LaunchedEffect(bootReady.value) {
        if (!bootReady.value) return@LaunchedEffect
        try {
            // The channel is created before permission is requested, and a failure here does not
            // block the permission request.
            NotificationHelper.ensureChannel(context)
        } catch (_: Exception) {
            // Ошибки создания канала не валят корень.
        }
        // A runtime permission for notifications exists only on API 33 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun goCabinet() {
        navController.navigate("cabinet") {
            popUpTo("main") { inclusive = false }
            launchSingleTop = true
        }
    }

    fun goPending() {
        navController.navigate("pending") {
            launchSingleTop = true
        }
    }

    // После входа: проверяем доступ к кабинету, иначе — экран ожидания.
    fun goAfterAuth() {
        scope.launch {
            // Re-reads the stored token so that the client carries it before me() is called.
            prefs.token().also { t ->
                reactiveToken.value = t
                authState.updateToken(t)
            }
            try {
                val me = svc.me()
                // Any error from me() leads to the pending screen, never to the cabinet.
                if (CabinetAccess.isUnlocked(me.user)) goCabinet() else goPending()
            } catch (_: Exception) {
                goPending()
            }
        }
    }

    // Выход: очистка сессии и переход на экран входа.
    fun logoutToPin() {
        scope.launch {
            // The server logout is attempted while the token is still set. Its failure is ignored,
            // so local state is always cleared.
            try { svc.logout() } catch (_: Exception) { }
            prefs.clear()
            reactiveToken.value = null
            authState.updateToken(null)
            authState.updateCsrf(null)
            csrf.token = ""
            navController.navigate("login") {
                // When main is on the back stack, it and everything above it are removed, so Back
                // from login cannot return to the cabinet.
                popUpTo("main") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    Box(Modifier.fillMaxSize().background(sand)) {
        if (bootReady.value) {
            NavHost(
                navController = navController,
                startDestination = startRoute.value,
                modifier = Modifier.fillMaxSize(),
            ) {
                composable("onboarding") {
                    OnboardingScreen(
                        onDone = {
                            scope.launch {
                                prefs.markOnboardingDone()
                                navController.navigate("main") {
                                    // Removes onboarding so that Back does not reopen it.
                                    popUpTo("onboarding") { inclusive = true }
                                }
                            }
                        },
                    )
                }
                composable("main") {
                    MainScreen(
                        onLogin = { navController.navigate("login") },
                        onPath = { _ -> navController.navigate("path") },
                    )
                }
                composable("path") {
                    PathScreen(
                        onAuth = { kind -> navController.navigate("auth/$kind") },
                        onAnketa = { kind -> navController.navigate("anketa/$kind") },
                        onBack = { navController.popBackStack() },
                    )
                }
                composable("auth/{kind}") { back ->
                    val kind = back.arguments?.getString("kind") ?: return@composable
                    AuthScreen(
                        kind = kind,
                        api = svc,
                        prefs = prefs,
                        authState = authState,
                        onAuthed = {
                            goAfterAuth()
                        },
                        onBack = { navController.popBackStack() },
                    )
                }
                composable("anketa/{kind}") { back ->
                    val kind = back.arguments?.getString("kind") ?: return@composable
                    AnketaScreen(
                        kind = kind,
                        api = svc,
                        prefs = prefs,
                        authState = authState,
                        onMore = { navController.navigate("path") },
                        onProfile = { navController.navigate("path") },
                        onSubmitted = { navController.navigate("pending") },
                    )
                }
                composable("login") {
                    LoginScreen(
                        api = svc,
                        prefs = prefs,
                        authState = authState,
                        onAuthed = { goAfterAuth() },
                        onProfile = { navController.navigate("path") },
                        onAccessProbe = {
                            navController.navigate("pending") {
                                launchSingleTop = true
                            }
                        },
                        onBack = { navController.popBackStack() },
                    )
                }
                composable("pending") {
                    PendingScreen(
                        api = svc,
                        prefs = prefs,
                        authState = authState,
                        onChangeInterface = {
                            logoutToPin()
                        },
                        goCabinetWhenUnlocked = {
                            csrf.ensure(svc, prefs, authState)
                            goCabinet()
                        },
                    )
                }
                composable("cabinet") {
                    CabinetScreen(
                        api = svc,
                        prefs = prefs,
                        authState = authState,
                        openNotificationsOnce = showNotifsOnEntry,
                        onPath = { _ -> navController.navigate("path") },
                        onLogout = {
                            logoutToPin()
                        },
                        onOpenPaidEnrollments = { qc ->
                            navController.currentBackStackEntry
                                ?.savedStateHandle
                                ?.set("pay_quick_cfg_id", qc)
                            navController.navigate("cabinet") {
                                launchSingleTop = true
                            }
                        },
                        onOpenAnketa = { formSlug ->
                            val s = formSlug.trim()
                            if (s.isNotEmpty()) {
                                navController.navigate("anketa/$s")
                            }
                        },
                    )
                }
            }
        }
    }
}
