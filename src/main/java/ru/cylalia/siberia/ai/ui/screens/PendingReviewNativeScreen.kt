/*
 * Shows a waiting screen while a submitted profile is moderated, and polls the backend until
 * cabinet access opens. On entry it registers the push token and posts any new server
 * notifications. It then repeats a 30-second wait, a status check and another notification poll
 * until checkStatus reports access unlocked. The manual button runs the same three steps once and
 * shows errors to the user. Status text and errors reach the composable only through the setStatus
 * and setErr lambdas, and seen notification ids persist in shared preferences so each is posted to
 * the tray once.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import ru.cylalia.siberia.ai.BuildConfig
import ru.cylalia.siberia.ai.R
import ru.cylalia.siberia.ai.data.CabinetAccess
import ru.cylalia.siberia.ai.data.DeviceRegisterBody
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.userMessage
import ru.cylalia.siberia.ai.notify.NotificationHelper
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily

/**
 * Экран ожидания модерации анкеты.
 * Каждые 30 сек опрашивает уведомления и проверяет статус регистрации.
 */
@Composable
fun PendingReviewNativeScreen(
    api: SvoApiService,
    session: SessionManager,
    onBack: () -> Unit,
    onUnlocked: () -> Unit,
    onLogout: () -> Unit,
) {
    // This scope lives as long as the screen is composed; the button launches its check in it, and
    // registerPushToken uses it to launch the device registration call.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // busy disables the button and shows the spinner while a manual check runs; the background
    // loop never sets it.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    var statusLine by remember { mutableStateOf("На проверке у администратора") }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when the screen leaves it, which is what stops the polling. Timeline: poll at 0 s, first
    // status check at 30 s, then poll, 30 s wait and check, repeated until a check returns true.
    LaunchedEffect(Unit) {
        registerPushToken(scope, api)
        pollNotifications(ctx, api, onUnlocked, { statusLine = it }, { err = it })
        delay(30_000)
        var done = checkStatus(api, ctx, onUnlocked, { statusLine = it }, { err = it })
        // The loop ends only when checkStatus sees access unlocked; failed requests return false
        // and keep it going, with their errors hidden because showError defaults to false here.
        while (!done) {
            pollNotifications(ctx, api, onUnlocked, { statusLine = it }, { err = it })
            delay(30_000)
            done = checkStatus(api, ctx, onUnlocked, { statusLine = it }, { err = it })
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DesignTokens.sand)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.padding(8.dp)) {
            Text(
                "←",
                color = DesignTokens.navy,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = appFontFamily,
            )
        }

        // weight(1f) gives this column the height left under the back button, so only the content
        // below it scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
            )
            Text(
                "Сибирь ИИ",
                color = DesignTokens.navyDeep,
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = appFontFamily,
                modifier = Modifier.padding(top = 12.dp),
            )
            // statusLine starts as a generic text and is replaced by checkStatus with a text
            // derived from the verification status.
            Text(
                statusLine,
                color = DesignTokens.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = appFontFamily,
                modifier = Modifier.padding(top = 6.dp),
            )

            Spacer(Modifier.height(20.dp))

            DesignFormCard {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(DesignTokens.gold.copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("⏳", fontSize = 28.sp)
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Кабинет пока недоступен",
                    color = DesignTokens.navyDeep,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = appFontFamily,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Анкета отправлена и проверяется администратором. После утверждения придёт уведомление, и вы сможете войти в кабинет по PIN.",
                    color = DesignTokens.muted,
                    fontSize = 14.sp,
                    fontFamily = appFontFamily,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
            }

            // Only the manual check makes errors visible here, and the button clears the message
            // before each try.
            err?.let {
                Text(
                    it,
                    color = Color(0xFFB91C1C),
                    fontSize = 13.sp,
                    fontFamily = appFontFamily,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(20.dp))

            DesignGoldButton(
                text = if (busy) "Проверяем…" else "Проверить статус",
                enabled = !busy,
                onClick = {
                    scope.launch {
                        // busy is set and cleared in the same coroutine, so the button stays
                        // disabled for the whole sequence of token registration, poll and check.
                        busy = true
                        err = null
                        registerPushToken(scope, api)
                        pollNotifications(ctx, api, onUnlocked, { statusLine = it }, { err = it })
                        // showError = true makes a failed request visible; the returned Boolean is
                        // dropped because checkStatus has already called onUnlocked when access
                        // opened.
                        checkStatus(api, ctx, onUnlocked, { statusLine = it }, { err = it }, showError = true)
                        busy = false
                    }
                },
            )

            TextButton(
                onClick = onLogout,
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text(
                    "Выйти",
                    color = DesignTokens.navy,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = appFontFamily,
                )
            }

            if (busy) {
                Spacer(Modifier.height(12.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = DesignTokens.navy,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/** Регистрация FCM-токена на бэке. Ошибки игнорируются. */
private suspend fun registerPushToken(scope: CoroutineScope, api: SvoApiService) {
    // With the build flag off the function returns at once and no Firebase call is made.
    if (!BuildConfig.USE_FCM) return
    try {
        // Suspends until one of the token listeners resumes it, so the caller continues only after
        // the token was sent or its retrieval failed.
        suspendCancellableCoroutine<Unit> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    scope.launch {
                        try {
                            // A blank token is not sent, and a registration failure is swallowed
                            // so the wait still ends.
                            if (!token.isBlank()) api.registerDevice(DeviceRegisterBody(token))
                        } catch (_: Exception) {
                            // ignore
                        }
                        // The isActive check avoids resuming a continuation that was already
                        // cancelled; the empty lambda is the cancellation handler passed to
                        // resume.
                        if (cont.isActive) cont.resume(Unit) {}
                    }
                }
                .addOnFailureListener {
                    // A failed token retrieval also resumes with Unit, so the caller is not left
                    // suspended on this branch.
                    if (cont.isActive) cont.resume(Unit) {}
                }
        }
    } catch (_: Exception) {
        // FirebaseMessaging недоступен — регистрация пропускается.
    }
}

/** Возвращает true, если доступ к кабинету открыт. */
private suspend fun checkStatus(
    api: SvoApiService,
    ctx: Context,
    onUnlocked: () -> Unit,
    setStatus: (String) -> Unit,
    setErr: (String?) -> Unit,
    showError: Boolean = false,
): Boolean {
    // Any exception from the request or the mapping yields false, so the caller's loop treats it
    // the same as still locked.
    return try {
        val me = api.me()
        val u = me.user
        // Example: "documents_pending" and "review" give the same moderation text; a null user or
        // an unknown status falls to the generic waiting text.
        val msg = when (u?.verificationStatus) {
            "verified" -> "Регистрация подтверждена"
            "documents_pending", "review" -> "Анкета на проверке у администратора"
            "rejected" -> "Нужны исправления — свяжитесь с организацией"
            else -> "Ожидаем подтверждения регистрации"
        }
        setStatus(msg)
        // Access is decided by CabinetAccess.isUnlocked, not by the status text above. The tray id
        // is the hash of "membership_verified_" plus the user id, masked with Int.MAX_VALUE to
        // clear the sign bit: a hash of -5 becomes 2147483643, and the same user always gets the
        // same id.
        if (CabinetAccess.isUnlocked(u)) {
            // Показываем уведомление в шторке.
            NotificationHelper.show(
                ctx,
                title = "Регистрация подтверждена",
                body = "Администратор утвердил анкету. Кабинет доступен — войдите по PIN.",
                notificationId = "membership_verified_${u?.id.orEmpty()}".hashCode() and Int.MAX_VALUE,
            )
            // onUnlocked runs after the tray notification is posted, and returning true ends the
            // caller's polling loop.
            onUnlocked()
            true
        } else false
    } catch (e: Exception) {
        // The error text comes from userMessage with the given fallback, and it is set only when
        // the caller asked for visible errors.
        if (showError) setErr(e.userMessage("Не удалось проверить статус"))
        false
    }
}

/**
 * Проверяет последние уведомления и показывает новые в системной шторке.
 */
internal suspend fun pollNotifications(
    ctx: Context,
    api: SvoApiService,
    onUnlocked: () -> Unit,
    setStatus: (String) -> Unit,
    setErr: (String?) -> Unit,
) {
    try {
        // Seen notification ids persist in this private preferences file, so a notification
        // already posted is skipped in later polls and after restarts.
        val prefs = ctx.getSharedPreferences("siberia_ai_notif", Context.MODE_PRIVATE)
        val shown = prefs.getStringSet("shown_ids", emptySet()) ?: emptySet()
        // Changes go into a copy because the set returned by getStringSet must not be modified in
        // place; the copy is written back at the end.
        val updated = shown.toMutableSet()
        // Requests ten items with the first argument true, and each item whose id is not yet
        // stored is posted.
        val resp = api.notifications(true, 10)
        for (n in resp.items) {
            if (n.id in shown) continue
            updated.add(n.id)
            // The id hash is masked the same way as in checkStatus, so each server notification
            // maps to a fixed non-negative tray id.
            NotificationHelper.show(
                ctx,
                title = n.title ?: "Сибирь ИИ",
                body = n.body ?: "Новое уведомление",
                notificationId = n.id.hashCode() and Int.MAX_VALUE,
            )
            // A verification event triggers an immediate status check instead of waiting for the
            // next loop turn; its result is not returned, but onUnlocked is already called inside
            // it when access is open.
            if (n.eventType == "membership_verified") {
                checkStatus(api, ctx, onUnlocked, setStatus, setErr, showError = false)
            }
        }
        // The set is saved only after the whole list is processed; if the request or a post throws
        // first, the catch skips the save and those ids count as unseen on the next poll.
        prefs.edit().putStringSet("shown_ids", updated).apply()
    } catch (_: Exception) {
        // Ошибки опроса игнорируются.
    }
}
