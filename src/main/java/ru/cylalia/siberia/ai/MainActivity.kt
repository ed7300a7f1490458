/*
 * Hosts the single activity and its Compose root, which loads the stored session and CSRF token
 * before building a navigation graph whose start screen depends on onboarding and token state. A
 * request to open notifications comes from the launch or new intent, survives recreation through
 * saved state, and is handled by AppRoot once boot finishes. Effects keep one AuthCredentials
 * object in step with the reactive token, the stored session and the CSRF store, and that object
 * is shared with the API client and every destination. The helpers at the end route users after
 * login and log them out by clearing all three sources.
 */
package ru.cylalia.siberia.ai

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.data.ApiClient
import ru.cylalia.siberia.ai.data.AuthCredentials
import ru.cylalia.siberia.ai.data.CabinetAccess
import ru.cylalia.siberia.ai.data.CsrfStore
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.notify.NotificationHelper
import ru.cylalia.siberia.ai.ui.theme.SiberiaAiTheme
import ru.cylalia.siberia.ai.ui.theme.sand

class MainActivity : ComponentActivity() {

    /**
     * Held by the activity rather than inside composition, so onNewIntent and onSaveInstanceState
     * can read and change it, and AppRoot recomposes when it does.
     */
    private val openNotificationsState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // After a recreation the saved flag wins, so a request already handled is not read again
        // from the unchanged launch intent.
        openNotificationsState.value = savedInstanceState?.getBoolean("open_notifications")
            ?: (intent?.getBooleanExtra("open_notifications", false) == true)

        // The flag is read inside setContent, so a change made later by onNewIntent re-runs
        // AppRoot with the new value.
        setContent {
            SiberiaAiTheme {
                AppRoot(
                    openNotifications = openNotificationsState.value,
                    onConsumeOpenNotifications = { openNotificationsState.value = false }
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores false once AppRoot has called onConsumeOpenNotifications, so a request that has
        // been handled is not replayed.
        outState.putBoolean("open_notifications", openNotificationsState.value)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see these extras.
        setIntent(intent)
        // Only a true extra sets the flag, so an intent without it never cancels a request that is
        // still pending.
        if (intent.getBooleanExtra("open_notifications", false)) {
            openNotificationsState.value = true
        }
    }
}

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
    val prefs = remember { SessionManager(context.applicationContext) }
    val csrf = remember { CsrfStore() }
    val authState = remember { AuthCredentials() }
    val reactiveToken = remember { mutableStateOf<String?>(null) }
    val bootReady = remember { mutableStateOf(false) }
    // Defaults to main, and boot overwrites it before bootReady becomes true.
    val startRoute = remember { mutableStateOf("main") }
    val showNotifsOnEntry = remember { mutableStateOf(false) }

    // Stays null until tokenFlow emits its first value.
    val session by prefs.tokenFlow.collectAsState(initial = null)

    val scope = rememberCoroutineScope()
    val navController = rememberNavController()

    val svc = remember {
        ApiClient.create(BuildConfig.API_BASE_URL, BuildConfig.SITE_ORIGIN, authState)
    }

    // The reactive token wins whenever it is non-null, and the stored session is used only as a
    // fallback for null. For example, a reactive value of "" is passed on as "" and the session is
    // not used.
    LaunchedEffect(reactiveToken.value, session) { authState.updateToken(reactiveToken.value ?: session) }
    LaunchedEffect(csrf.token) { authState.updateCsrf(csrf.token) }

    // Загрузка сессии и CSRF до показа навигации
    LaunchedEffect(Unit) {
        try {
            // Suspends until the onboarding preference emits once.
            val onboardingDone = prefs.onboardingDoneFlow.first()
            reactiveToken.value = prefs.token()
            authState.updateToken(reactiveToken.value)
            authState.updateCsrf(prefs.csrf())
            // Mirrors the credentials' CSRF into the store, or an empty string when it is null.
            csrf.token = authState.csrf.orEmpty()
            // Onboarding not done gives onboarding whatever the token is. Done with a blank or
            // null token gives main. Done with a token such as "abc" gives cabinet.
            startRoute.value = when {
                !onboardingDone -> "onboarding"
                reactiveToken.value.isNullOrBlank() -> "main"
                else -> "cabinet"
            }
        } catch (_: Exception) {
            // Any failure while reading preferences sends the user to onboarding.
            startRoute.value = "onboarding"
        }
        try {
            // Runs even if the block above failed, and its errors are swallowed so boot always
            // reaches bootReady.
            csrf.ensure(svc, prefs, authState)
        } catch (_: Exception) {
        }
        // Set last, so the NavHost and the effects keyed on bootReady start only after the start
        // route and the token are settled.
        bootReady.value = true
    }

    // Keyed on both values, so a request that arrives before boot waits and is handled once
    // bootReady turns true.
    LaunchedEffect(openNotifications, bootReady.value) {
        if (!bootReady.value) return@LaunchedEffect
        if (!openNotifications) return@LaunchedEffect
        showNotifsOnEntry.value = true
        // Cleared before navigating, so the activity's flag becomes false and is not saved or
        // handled again.
        onConsumeOpenNotifications()
        // Without a token there is no navigation, and only showNotifsOnEntry stays set for a later
        // visit to the cabinet.
        if (!(reactiveToken.value ?: session).isNullOrBlank()) {
            navController.navigate("cabinet") {
                // Keeps main beneath the cabinet, and launchSingleTop avoids stacking a second
                // cabinet when it is already on top.
                popUpTo("main") { inclusive = false }
                launchSingleTop = true
            }
        }
    }

    // The launcher is registered during composition so that the effect below can launch it.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        AppRootPermissionResult,
    )
    LaunchedEffect(bootReady.value) {
        if (!bootReady.value) return@LaunchedEffect
        try {
            NotificationHelper.ensureChannel(context)
        } catch (_: Exception) {
            // Ошибки создания канала не валят корень.
        }
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Only the sand background shows while boot runs, because the NavHost is not composed until
    // bootReady is true.
    Box(Modifier.fillMaxSize().background(sand)) {
        if (bootReady.value) {
            NavHost(
                navController = navController,
                startDestination = startRoute.value,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Each route builds a destination object and invokes it with its back stack entry.
                // Routes that need them share the same svc, prefs, csrf, authState and
                // reactiveToken instances.
                composable("onboarding") { with(OnboardingDestination(scope, prefs, navController)) { invoke(it) } }
                composable("main") { with(MainHomeDestination(navController)) { invoke(it) } }
                composable("path") { with(PathChoiceDestination(navController)) { invoke(it) } }
                // The {kind} path segment is passed through the back stack entry's arguments.
                composable("auth/{kind}") {
                    with(AuthNativeDestination(svc, prefs, csrf, navController, scope, authState, reactiveToken)) { invoke(it) }
                }
                composable("anketa/{kind}") {
                    with(AnketaFlowDestination(svc, prefs, authState, csrf, navController, scope, reactiveToken)) { invoke(it) }
                }
                composable("login") {
                    with(PinLoginDestination(svc, prefs, csrf, navController, scope, authState, reactiveToken)) { invoke(it) }
                }
                composable("pending") {
                    with(AppRootPendingReviewRoute(svc, prefs, navController, scope, authState, csrf, reactiveToken)) { invoke(it) }
                }
                composable("cabinet") {
                    with(AppRootCabinetRoute(svc, prefs, showNotifsOnEntry, navController, scope, authState, csrf, reactiveToken)) {
                        invoke(it)
                    }
                }
            }
        }
    }
}

internal fun goCabinet(nav: NavHostController) = nav.navigate("cabinet", AppRootGoCabinet)

internal fun goPending(nav: NavHostController) = nav.navigate("pending", AppRootGoPending)

internal fun authBackAction(nav: NavHostController) = PopBackStackAction(nav)

/**
 * Builds an AuthCompletion from these arguments and returns the result of its run().
 */
internal suspend fun authCabinetFlow(
    session: SessionManager,
    credentials: AuthCredentials,
    csrfStore: CsrfStore,
    api: SvoApiService,
    nav: NavHostController,
    cabinetKind: String,
    token: MutableState<String?>,
) = AuthCompletion(session, credentials, csrfStore, api, nav, cabinetKind, token).run()

// После входа: проверяем доступ к кабинету, иначе — экран ожидания.
internal fun goAfterAuth(
    scope: CoroutineScope,
    session: SessionManager,
    credentials: AuthCredentials,
    api: SvoApiService,
    token: MutableState<String?>,
    nav: NavHostController,
) {
    scope.launch {
        // The stored token is pushed into the reactive state and the credentials before me(), so
        // that request carries the new token.
        session.token().also { t ->
            token.value = t
            credentials.updateToken(t)
        }
        try {
            val me = api.me()
            // Any exception, a network error included, sends the user to the pending screen as
            // well.
            if (CabinetAccess.isUnlocked(me.user)) goCabinet(nav) else goPending(nav)
        } catch (_: Exception) {
            goPending(nav)
        }
    }
}

// Выход: очистка сессии и переход на экран входа.
internal fun logoutToPin(
    scope: CoroutineScope,
    api: SvoApiService,
    session: SessionManager,
    credentials: AuthCredentials,
    csrfStore: CsrfStore,
    nav: NavHostController,
    token: MutableState<String?>,
) {
    scope.launch {
        // A failed server logout is ignored, so the local session is cleared in every case.
        try { api.logout() } catch (_: Exception) { }
        session.clear()
        token.value = null
        // The credentials are reset along with the stored session, so later API calls carry
        // neither the old token nor the old CSRF.
        credentials.updateToken(null)
        credentials.updateCsrf(null)
        csrfStore.token = ""
        // A fresh CSRF token for the next login, as at boot: the login and registration screens
        // ensure one without the credentials, which would leave the requests without it.
        try { csrfStore.refresh(api, session, credentials) } catch (_: Exception) { }
        // The whole back stack is removed, so Back from login cannot return to the cabinet.
        nav.navigate("login", AppRootLogoutToPin)
    }
}
