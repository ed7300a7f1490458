package ru.cylalia.siberia.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.BuildConfig
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.AgentChatScreen
import ru.cylalia.siberia.ai.ui.components.CabTabs
import ru.cylalia.siberia.ai.ui.components.CabHead
import ru.cylalia.siberia.ai.ui.components.CabTabBar
import ru.cylalia.siberia.ai.ui.components.CabToast
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily
import ru.cylalia.siberia.ai.ui.tour.CabinetTourDoneDialog
import ru.cylalia.siberia.ai.ui.tour.CabinetTourOverlay
import ru.cylalia.siberia.ai.ui.tour.cabinetTourSteps
import ru.cylalia.siberia.ai.ui.tour.cabinetTourTarget

/**
 * Null fields count as empty strings, so an application with no type, ticket number or description
 * counts as an appeal. All checks ignore case.
 */
private fun isUserAppeal(app: ApplicationDto): Boolean {
    val type = (app.type ?: "").lowercase()
    if (type == "membership" || type.contains("member")) return false
    val tn = (app.ticketNumber ?: "").uppercase()
    if (tn.startsWith("MEM-") || tn.startsWith("REL-")) return false
    val desc = (app.description ?: "").lowercase()
    if (desc.startsWith("анкета:")) return false
    return true
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CabinetNativeScreen(
    api: SvoApiService,
    session: SessionManager,
    openNotifications: Boolean,
    onNotificationsConsumed: () -> Unit = {},
    onLocked: () -> Unit = {},
    onLogout: () -> Unit,
    onContinueAnketa: (String) -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    val user = remember { mutableStateOf<UserDto?>(null) }
    val apps = remember { mutableStateOf<List<ApplicationDto>>(emptyList()) }
    val notes = remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    val unread = remember { mutableIntStateOf(0) }
    val tab = remember { mutableStateOf("overview") }
    val panel = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val accessChecked = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf(false) }
    val legalText = remember { mutableStateOf("") }
    val legalTopic = remember { mutableStateOf("") }
    val inqText = remember { mutableStateOf("") }
    val inqTopic = remember { mutableStateOf("") }
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This starts as true so nothing tour-related happens before the stored flag has been read.
    val tourDone = remember { mutableStateOf(true) }
    val tourStep = remember { mutableIntStateOf(0) }
    val tourActive = remember { mutableStateOf(false) }
    val tourShowDone = remember { mutableStateOf(false) }
    val chatTourOffer = remember { mutableStateOf(false) }
    val openedChatForTour = remember { mutableStateOf(false) }
    val photoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }


    // Pull-to-refresh на всех вкладках, кроме чата: nested scroll копит тягу вниз
    // и перезагружает данные, когда она превышает 120dp.
    val rootOrigin = remember {
        mutableStateOf(
            androidx.compose.ui.geometry.Offset.Zero
        )
    }
    val pullAccumPx = remember { mutableStateOf(0f) }
    val refreshLocked = remember { mutableStateOf(false) }
    val tourTargets = remember { mutableStateMapOf<String, Rect>() }

    val density = LocalDensity.current
    val pullTriggerPx = with(density) { 70.dp.toPx() }
    val pullDistancePx = with(density) { 120.dp.toPx() }

    // Before the user loads, and when neither field is set, the screen falls back to the "fighter"
    // layout.
    val cabinetKind = user.value?.cabinetKind ?: user.value?.userType ?: "fighter"
    val isSupporter = cabinetKind == "supporter"
    // Family is detected either by the cabinet kind or by one of two user types, whichever
    // matches.
    val isFamily = cabinetKind == "relative" ||
        user.value?.userType in listOf("family_veteran", "family_fallen")

    val tabs = if (isSupporter) CabTabs.supporter else CabTabs.member
    // «Мои заявки» показывают только обращения, без анкет и заявок на членство.
    val appeals = remember(apps.value) { apps.value.filter { isUserAppeal(it) } }

    LaunchedEffect(Unit) {
        // On the first load accessChecked is still false, so this argument is true. The
        // pull-to-refresh reload further down omits it.
        reload(scope, api, onLocked, accessChecked, user, apps, notes, unread, photoBitmap, !accessChecked.value)
        try {
            // The flag is read once. If reading fails, the tour counts as done, so a storage error
            // never forces the tour on the user.
            val done = session.cabinetTourDoneFlow.first()
            tourDone.value = done
            if (!done) chatTourOffer.value = true
        } catch (e: Exception) {
            tourDone.value = true
        }
        // Push registration runs only in builds with FCM enabled. Any exception is dropped so that
        // it cannot break the cabinet load.
        if (BuildConfig.USE_FCM) {
            try {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    registerPushToken(scope, api, token)
                }
            } catch (e: Exception) {
            }
        }
    }

    // Пока тур не пройден, участника сначала встречает чат с предложением тура.
    LaunchedEffect(accessChecked.value, tourDone.value, isSupporter, openedChatForTour.value) {
        // The openedChatForTour guard makes the switch to chat happen only once per screen
        // instance. Without it, any later change to these keys would pull the user back to chat.
        if (accessChecked.value && !openedChatForTour.value && !isSupporter && !tourDone.value) {
            openedChatForTour.value = true
            chatTourOffer.value = true
            tab.value = "chat"
            panel.value = null
        }
    }

    LaunchedEffect(openNotifications) {
        if (openNotifications) {
            sheet.value = true
            // The screen reports consumption straight away so the caller can reset its flag. This
            // effect reruns only when openNotifications changes, so a flag left true would never
            // reopen the sheet.
            onNotificationsConsumed()
            reloadNotifications(scope, api, notes, unread)
        }
    }

    val nestedConnection = remember(tab.value) {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (tab.value == "chat") return Offset.Zero
                // Only finger drags count. Fling momentum never triggers a refresh.
                if (source != NestedScrollSource.Drag) return Offset.Zero
                // Only scroll the inner list left unconsumed counts, so the pull builds up only
                // once the list is at its top. Any upward or zero leftover resets the total. For
                // example, at density 2.0 the 120dp threshold is 240px, so three drags each
                // leaving 100px give 300px and trigger one reload.
                if (available.y > 0f) {
                    pullAccumPx.value = pullAccumPx.value + available.y
                    if (!refreshLocked.value && pullAccumPx.value > pullDistancePx) {
                        pullAccumPx.value = 0f
                        // The lock holds for 1500 ms. It stops one long drag from firing a reload
                        // on every frame past the threshold, because the total keeps growing while
                        // the lock is set.
                        refreshLocked.value = true
                        reload(scope, api, onLocked, accessChecked, user, apps, notes, unread, photoBitmap)
                        scope.launch {
                            delay(1500)
                            refreshLocked.value = false
                        }
                    }
                } else {
                    pullAccumPx.value = 0f
                }
                // Nothing is consumed, so parent scrolling and the inner list behave as if this
                // connection were absent.
                return Offset.Zero
            }
        }
    }

    // This is null when the tour is inactive or the step index is outside cabinetTourSteps. With a
    // null key, no target is highlighted.
    val activeTourKey = if (tourActive.value) cabinetTourSteps.getOrNull(tourStep.intValue)?.key else null

    Column(
        Modifier
            .fillMaxSize()
            .background(DesignTokens.sand)
            .onGloballyPositioned { rootOrigin.value = it.positionInRoot() }
    ) {
        // Nothing else renders until access has been checked, so tabs and the header never show
        // stale or empty user data.
        if (!accessChecked.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = DesignTokens.navy, strokeWidth = 2.dp)
            }
        } else {
            if (tab.value != "chat") {
                CabHead(
                    cabInitials(user.value),
                    cabShortName(user.value),
                    cabRoleLine(user.value),
                    cabStatusBadge(user.value),
                    unread.intValue,
                    !isSupporter,
                    photoBitmap.value,
                    Modifier.cabinetTourTarget("bell", tourTargets, activeTourKey),
                    {
                        // Taps here are ignored while the tour runs, so the overlay's targets stay
                        // in place.
                        if (!tourActive.value) {
                            sheet.value = true
                            reloadNotifications(scope, api, notes, unread)
                        }
                    },
                )
            } else {
                Spacer(Modifier.statusBarsPadding())
            }
            Box(Modifier.weight(1f).nestedScroll(nestedConnection)) {
                when {
                    // Supporters never reach the chat. For them a "chat" tab falls through to the
                    // later branches.
                    tab.value == "chat" && !isSupporter -> AgentChatScreen(
                        api,
                        true,
                        !tourDone.value || chatTourOffer.value,
                        { startTour(panel, tab, tourStep, tourActive, tourShowDone) },
                        {
                            finishTour(
                                scope, tourActive, tourStep, chatTourOffer, session,
                                tourDone, tourShowDone, tab, panel, false
                            )
                        },
                    )
                    // An open panel takes priority over every tab except chat, and it hides the
                    // tab beneath it.
                    panel.value == "legal" || panel.value == "inquiry" -> {
                        val isLegal = panel.value == "legal"
                        AppealPanel(
                            isLegal,
                            if (panel.value == "legal") legalTopic.value else inqTopic.value,
                            if (panel.value == "legal") legalText.value else inqText.value,
                            { topic ->
                                if (panel.value == "legal") {
                                    legalTopic.value = topic
                                } else {
                                    inqTopic.value = topic
                                }
                            },
                            { text ->
                                if (panel.value == "legal") {
                                    legalText.value = text
                                } else {
                                    inqText.value = text
                                }
                            },
                            busy.value,
                            { panel.value = null },
                            {
                                // Submission runs in a coroutine, and the busy flag it receives is
                                // passed to the panel.
                                scope.launch {
                                    submitAppeal(
                                        session, api, busy, user, panel, legalTopic, inqTopic,
                                        legalText, inqText, scope, toast, onLocked, accessChecked,
                                        apps, notes, unread, photoBitmap
                                    )
                                }
                            },
                        )
                    }
                    tab.value == "membership" && !isSupporter ->
                        MembershipPanel(user.value, { goTab(tab, panel, "overview") })
                    tab.value == "profile" || (isSupporter && tab.value == "profile") ->
                        ProfilePanel(user.value, onLogout)
                    tab.value == "events" && isSupporter -> SupporterEventsPanel()
                    tab.value == "fund" && isSupporter -> SupporterFundPanel()
                    else -> OverviewPanel(
                        user.value,
                        appeals,
                        isSupporter,
                        isFamily,
                        tourTargets,
                        activeTourKey,
                        { if (!tourActive.value) panel.value = "legal" },
                        { if (!tourActive.value) panel.value = "inquiry" },
                        { if (!tourActive.value) goTab(tab, panel, "membership") },
                        { if (!tourActive.value) goTab(tab, panel, "membership") },
                        { onContinueAnketa(user.value?.cabinetKind ?: "fighter") },
                    )
                }
            }
            CabToast(toast.value)
            CabTabBar(
                tabs,
                tab.value,
                Modifier.cabinetTourTarget("tabs", tourTargets, activeTourKey),
                { id ->
                    if (!tourActive.value) {
                        // Switching tabs always closes any open panel.
                        tab.value = id
                        panel.value = null
                    }
                },
            )
        }
    }

    // The overlay is drawn only while the overview is showing with no panel, because the tour
    // targets live there.
    if (tourActive.value && tab.value == "overview" && panel.value == null) {
        Box(Modifier.fillMaxSize()) {
            CabinetTourOverlay(
                tourStep.intValue,
                tourTargets,
                rootOrigin.value,
                {
                    // On the last step, Next finishes the tour with true. Earlier steps just
                    // advance the index.
                    if (tourStep.intValue >= cabinetTourSteps.lastIndex) {
                        finishTour(
                            scope, tourActive, tourStep, chatTourOffer, session,
                            tourDone, tourShowDone, tab, panel, true
                        )
                    } else {
                        tourStep.intValue = tourStep.intValue + 1
                    }
                },
                {
                    // This behaves the same as the previous callback.
                    if (tourStep.intValue >= cabinetTourSteps.lastIndex) {
                        finishTour(
                            scope, tourActive, tourStep, chatTourOffer, session,
                            tourDone, tourShowDone, tab, panel, true
                        )
                    } else {
                        tourStep.intValue = tourStep.intValue + 1
                    }
                },
                {
                    // Skipping finishes the tour with false, as does the callback from the chat
                    // screen.
                    finishTour(
                        scope, tourActive, tourStep, chatTourOffer, session,
                        tourDone, tourShowDone, tab, panel, false
                    )
                },
            )
        }
    }

    if (tourShowDone.value) {
        CabinetTourDoneDialog { tourShowDone.value = false }
    }

    if (sheet.value) {
        ModalBottomSheet(
            onDismissRequest = { sheet.value = false },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    "Уведомления",
                    color = DesignTokens.navyDeep,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = appFontFamily,
                )
                TextButton(onClick = { reloadNotifications(scope, api, notes, unread) }) {
                    Text("Обновить")
                }
            }
            // The notification list has a fixed height of 420dp whatever the number of items.
            LazyColumn(Modifier.fillMaxWidth().padding(16.dp).height(420.dp)) {
                notificationItems(notes, scope, api, unread)
            }
        }
    }
}
