/*
 * Builds the native personal-cabinet screen. The root composable remembers all screen state in
 * holders and passes them to top-level helpers that write into them. Data flows from SvoApiService
 * calls in reload and reloadNotifications into those holders, then out to the panels. The body is
 * picked from the pair tab and panel, with a spinner until the first reload marks access as
 * checked. A guided tour sits on top: its flags decide whether chat opens first, whether the
 * overlay is drawn and whether the done dialog appears, and startTour and finishTour reset them
 * together.
 */
package ru.cylalia.siberia.ai.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.cylalia.siberia.ai.BuildConfig
import ru.cylalia.siberia.ai.data.ApplicationDto
import ru.cylalia.siberia.ai.data.CabinetAccess
import ru.cylalia.siberia.ai.data.NotificationDto
import ru.cylalia.siberia.ai.data.SessionManager
import ru.cylalia.siberia.ai.data.SvoApiService
import ru.cylalia.siberia.ai.data.UserDto
import ru.cylalia.siberia.ai.ui.AgentChatScreen
import ru.cylalia.siberia.ai.ui.components.CabActionCard
import ru.cylalia.siberia.ai.ui.components.CabHead
import ru.cylalia.siberia.ai.ui.components.CabHelloTitle
import ru.cylalia.siberia.ai.ui.components.CabListItem
import ru.cylalia.siberia.ai.ui.components.CabMemCard
import ru.cylalia.siberia.ai.ui.components.CabPanelBack
import ru.cylalia.siberia.ai.ui.components.CabProfileCard
import ru.cylalia.siberia.ai.ui.components.CabSectionTitle
import ru.cylalia.siberia.ai.ui.components.CabStatsRow
import ru.cylalia.siberia.ai.ui.components.CabTabBar
import ru.cylalia.siberia.ai.ui.components.CabTabs
import ru.cylalia.siberia.ai.ui.components.CabToast
import ru.cylalia.siberia.ai.ui.components.DesignFormCard
import ru.cylalia.siberia.ai.ui.components.DesignGoldButton
import ru.cylalia.siberia.ai.ui.theme.DesignTokens
import ru.cylalia.siberia.ai.ui.theme.appFontFamily
import ru.cylalia.siberia.ai.ui.tour.CabinetTourDoneDialog
import ru.cylalia.siberia.ai.ui.tour.CabinetTourOverlay
import ru.cylalia.siberia.ai.ui.tour.cabinetTourSteps
import ru.cylalia.siberia.ai.ui.tour.cabinetTourTarget

/**
 * Starts a reload in scope and returns at once, so callers never wait for it. Inside, the steps
 * run in order: fetch the user, stop early if the cabinet is locked, then load applications,
 * notifications and the photo. Each load has its own try, so a failing call empties only its own
 * holder. The photo step reads user.value after me() has set it, so it depends on running after
 * that call.
 */
internal fun reload(
    scope: CoroutineScope,
    service: SvoApiService,
    onLocked: () -> Unit,
    accessChecked: MutableState<Boolean>,
    user: MutableState<UserDto?>,
    apps: MutableState<List<ApplicationDto>>,
    notes: MutableState<List<NotificationDto>>,
    unread: MutableIntState,
    photoBitmap: MutableState<ImageBitmap?>,
    blockUi: Boolean = false
) {
    scope.launch {
        // With blockUi the root spinner shows again until the last line of this launch sets the
        // flag back. Without it the refresh runs behind the current content.
        if (blockUi) accessChecked.value = false
        try {
            val u = service.me().user
            user.value = u
            // A locked user triggers onLocked and ends the launch here. Apps, notes and photo keep
            // their previous values, and the flag is still set so the spinner does not stay up.
            if (!CabinetAccess.isUnlocked(u)) {
                onLocked()
                accessChecked.value = true
                return@launch
            }
        } catch (_: Exception) {
            // If me() fails, loading still goes on, and user keeps whatever value it held before.
            // With blockUi the flag waits for the end below.
            if (!blockUi) accessChecked.value = true
        }
        // On failure the list is replaced with an empty one rather than kept, unlike
        // reloadNotifications, which leaves old data in place.
        try { apps.value = service.myApplications().items } catch (_: Exception) { apps.value = emptyList() }
        try {
            val resp = service.notifications()
            notes.value = resp.items
            // The unread count comes from the server's number, not from counting the items in the
            // list.
            unread.intValue = resp.unreadCount
        } catch (_: Exception) {
            notes.value = emptyList(); unread.intValue = 0
        }
        // Фото профиля грузим, если в profile есть photoStored, photoFileId или photoFilename.
        try {
            val prof = user.value?.profile
            // Only the presence of one of the three keys is checked, not its value. When hasPhoto
            // is false, any earlier bitmap is cleared without calling the service.
            val hasPhoto = prof?.get("photoStored") != null ||
                prof?.get("photoFileId") != null || prof?.get("photoFilename") != null
            photoBitmap.value = if (!hasPhoto) null else {
                val body = service.profilePhoto()
                val bytes = body.bytes()
                // decodeByteArray yields null for bytes it cannot decode, so an unreadable image
                // shows as no photo rather than as an error.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        } catch (_: Exception) {
            photoBitmap.value = null
        }
        // Every path that is not locked reaches this line, with or without failures along the way,
        // so the spinner ends even if every call threw.
        accessChecked.value = true
    }
}

/**
 * Switching tab through here also clears the open section, so a legal or inquiry panel never
 * survives a tab change.
 */
private fun goTab(tab: MutableState<String>, selectedSection: MutableState<String?>, section: String) {
    tab.value = section
    selectedSection.value = null
}

/**
 * Ends the tour. The three flags reset synchronously, so the overlay is gone on the next frame,
 * while the done mark is saved in a launch. At every call site tourPending is chatTourOffer and
 * requestPrefillOverview is tourShowDone. So finishing with navigateToApplication true opens the
 * done dialog and returns to the overview tab.
 */
private fun finishTour(
    scope: CoroutineScope,
    tourActive: MutableState<Boolean>, tourStep: MutableIntState, tourPending: MutableState<Boolean>,
    sessionManager: SessionManager, tourDone: MutableState<Boolean>,
    requestPrefillOverview: MutableState<Boolean>,
    cabinetTab: MutableState<String>, selectedCabinetSection: MutableState<String?>,
    navigateToApplication: Boolean,
) {
    tourActive.value = false; tourStep.intValue = 0; tourPending.value = false
    // Отмечаем тур пройденным; при ошибке он всё равно считается пройденным.
    scope.launch {
        try { sessionManager.markCabinetTourDone() } catch (_: Exception) {}
        // The third argument given to AgentChatScreen also reads tourDone, so it stays true until
        // this line runs after the save attempt.
        tourDone.value = true
    }
    // Without navigation only the flags change, and the current tab is left as it is.
    if (navigateToApplication) {
        requestPrefillOverview.value = true
        goTab(cabinetTab, selectedCabinetSection, "overview")
    }
}

/**
 * Moves to the overview tab with no panel open, which is exactly the condition the overlay needs,
 * and starts at step 0. At its call site the last flag is tourShowDone, so a done dialog left open
 * is closed.
 */
private fun startTour(
    selectedCabinetSection: MutableState<String?>, cabinetTab: MutableState<String>,
    tourStep: MutableIntState, tourActive: MutableState<Boolean>,
    requestPrefillOverview: MutableState<Boolean>,
) {
    selectedCabinetSection.value = null
    cabinetTab.value = "overview"
    tourStep.intValue = 0; tourActive.value = true
    requestPrefillOverview.value = false
}

/**
 * Keeps an application in the appeals list unless a marker shows it is a membership form. Checks
 * run on type, then ticket prefix, then description, and null fields count as empty strings.
 * Example: type "appeal" with ticket "mem-7" uppercases to "MEM-7", matches the prefix, and is
 * dropped.
 */
private fun isUserAppeal(app: ApplicationDto): Boolean {
    val type = (app.type ?: "").lowercase()
    if (type == "membership" || type.contains("member")) return false
    val tn = (app.ticketNumber ?: "").uppercase()
    if (tn.startsWith("MEM-") || tn.startsWith("REL-")) return false
    val desc = (app.description ?: "").lowercase()
    // A description that begins with "анкета:" in any letter case is treated as a form, not an
    // appeal.
    if (desc.startsWith("анкета:")) return false
    return true
}

/**
 * Root composable: every piece of screen state is remembered here and handed down by holder, so
 * reload, finishTour and the actions write straight into it. openNotifications is a one-shot
 * request acknowledged through onNotificationsConsumed.
 */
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
    // The scope is tied to this composition, so launches from reload, showToast and the tour
    // helpers are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val user = remember { mutableStateOf<UserDto?>(null) }
    val apps = remember { mutableStateOf<List<ApplicationDto>>(emptyList()) }
    val notes = remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    val unread = remember { mutableIntStateOf(0) }
    // Tab id such as overview, chat, membership, profile, events or fund. It is set by the tab
    // bar, goTab, startTour and the chat-first effect.
    val tab = remember { mutableStateOf("overview") }
    // Open section layered over the tab. "legal" or "inquiry" shows AppealPanel whatever the tab
    // is, and null shows the tab's own panel.
    val panel = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    // False until the first reload finishes or finds the cabinet locked. While it is false only a
    // spinner is drawn.
    val accessChecked = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf(false) }
    // Drafts are kept separately for legal and inquiry appeals, so switching between the two
    // panels keeps each text and topic.
    val legalText = remember { mutableStateOf("") }
    val legalTopic = remember { mutableStateOf("") }
    val inqText = remember { mutableStateOf("") }
    val inqTopic = remember { mutableStateOf("") }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Starts true so the chat-first effect and the tour offer stay off until the first
    // LaunchedEffect has read the stored flag.
    val tourDone = remember { mutableStateOf(true) }
    val tourStep = remember { mutableIntStateOf(0) }
    val tourActive = remember { mutableStateOf(false) }
    val tourShowDone = remember { mutableStateOf(false) }
    // chatTourOffer is set while the tour is pending and cleared by finishTour. openedChatForTour
    // makes the jump to chat happen once per screen instance.
    val chatTourOffer = remember { mutableStateOf(false) }
    val openedChatForTour = remember { mutableStateOf(false) }
    val photoBitmap = remember { mutableStateOf<ImageBitmap?>(null) }


    // Pull-to-refresh на всех вкладках, кроме чата: nested scroll копит тягу вниз
    // и перезагружает данные, когда она превышает 120dp.
    val rootOrigin = remember {
        // Position of the root column in root coordinates. It is refreshed on each layout of the
        // root modifier and handed to the tour overlay.
        mutableStateOf(
            Offset.Zero
        )
    }
    // Sum of downward leftover drag, in pixels, since the last upward move or the last trigger.
    val pullAccumPx = remember { mutableStateOf(0f) }
    // Set for 1.5 s after a pull-triggered reload, and blocks further triggers during that time.
    val refreshLocked = remember { mutableStateOf(false) }
    // Shared map passed to each cabinetTourTarget call and to CabinetTourOverlay, keyed by target
    // names such as "bell", "tabs", "stats" and "apps".
    val tourTargets = remember { mutableStateMapOf<String, Rect>() }

    val density = LocalDensity.current
    val pullTriggerPx = with(density) { 70.dp.toPx() }
    // The pull threshold in pixels depends on density; at density 3 it is 360 px.
    val pullDistancePx = with(density) { 120.dp.toPx() }

    // cabinetKind takes priority over userType. A user not yet loaded counts as "fighter", so the
    // member layout is used until data arrives.
    val cabinetKind = user.value?.cabinetKind ?: user.value?.userType ?: "fighter"
    val isSupporter = cabinetKind == "supporter"
    // A family user is found either by cabinet kind "relative" or by one of two family user types,
    // even when cabinetKind holds something else.
    val isFamily = cabinetKind == "relative" ||
        user.value?.userType in listOf("family_veteran", "family_fallen")

    val tabs = if (isSupporter) CabTabs.supporter else CabTabs.member
    // «Мои заявки» показывают только обращения, без анкет и заявок на членство.
    val appeals = remember(apps.value) { apps.value.filter { isUserAppeal(it) } }

    LaunchedEffect(Unit) {
        // On first composition accessChecked is false, so blockUi is true. reload returns without
        // waiting, so the tour flag below is read while the network calls are still running.
        reload(scope, api, onLocked, accessChecked, user, apps, notes, unread, photoBitmap, !accessChecked.value)
        try {
            // Only the first value of the stored flag is taken; later changes do not reach this
            // screen through this read.
            val done = session.cabinetTourDoneFlow.first()
            tourDone.value = done
            if (!done) chatTourOffer.value = true
        } catch (e: Exception) {
            // If reading the flag fails, the tour is treated as done and never offered.
            tourDone.value = true
        }
        if (BuildConfig.USE_FCM) {
            try {
                // The token arrives in a success listener outside this coroutine and is passed to
                // a RegisterDeviceAction built on the same scope. USE_FCM gates the whole step.
                FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                    RegisterDeviceAction(scope, api)(token)
                }
            } catch (e: Exception) {
            }
        }
    }

    // Пока тур не пройден, участника сначала встречает чат с предложением тура.
    LaunchedEffect(accessChecked.value, tourDone.value, isSupporter, openedChatForTour.value) {
        // Runs after any of its keys changes, and acts only when all four tests hold: access
        // checked, chat not yet opened for the tour, a member cabinet, and the tour not done.
        // Setting openedChatForTour restarts the effect, but the first test then fails, so the
        // switch to chat happens a single time.
        if (accessChecked.value && !openedChatForTour.value && !isSupporter && !tourDone.value) {
            openedChatForTour.value = true
            chatTourOffer.value = true
            tab.value = "chat"
            panel.value = null
        }
    }

    // Keyed on the flag, so the sheet opens each time it turns true. onNotificationsConsumed lets
    // the caller reset it, after which the effect runs again with false and does nothing.
    LaunchedEffect(openNotifications) {
        if (openNotifications) {
            sheet.value = true
            onNotificationsConsumed()
            reloadNotifications(scope, api, notes, unread)
        }
    }

    // Recreated on each tab change. It still reads tab.value at call time, so the chat check uses
    // the current tab.
    val nestedConnection = remember(tab.value) {
        object : NestedScrollConnection {
            /**
             * onPostScroll sees only what children left unconsumed. A positive y here means the
             * content is already at its top and the finger is still pulling down.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (tab.value == "chat") return Offset.Zero
                // Flings and other non-drag sources are ignored, so a fling that hits the top does
                // not refresh.
                if (source != NestedScrollSource.Drag) return Offset.Zero
                if (available.y > 0f) {
                    pullAccumPx.value = pullAccumPx.value + available.y
                    // Example at density 2: the threshold is 240 px. Leftovers of 100, 100 and 60
                    // sum to 260, which passes, resets the sum and starts one reload without
                    // blockUi, so the current content stays visible.
                    if (!refreshLocked.value && pullAccumPx.value > pullDistancePx) {
                        pullAccumPx.value = 0f
                        refreshLocked.value = true
                        reload(scope, api, onLocked, accessChecked, user, apps, notes, unread, photoBitmap)
                        scope.launch {
                            // The lock lifts after a fixed 1500 ms, not when the reload finishes.
                            delay(1500)
                            refreshLocked.value = false
                        }
                    }
                } else {
                    // Any upward or zero leftover cancels the pull in progress.
                    pullAccumPx.value = 0f
                }
                // Returns zero, so the pull is only observed, never consumed, and parents still
                // receive the full leftover.
                return Offset.Zero
            }
        }
    }

    // getOrNull gives null for a step past the end of the list, so no target is highlighted
    // instead of an exception being thrown.
    val activeTourKey = if (tourActive.value) cabinetTourSteps.getOrNull(tourStep.intValue)?.key else null

    // Root column: either the spinner, or the header, body and tab bar stacked, with the body
    // taking the remaining height.
    Column(
        Modifier
            .fillMaxSize()
            .background(DesignTokens.sand)
            .onGloballyPositioned { rootOrigin.value = it.positionInRoot() }
    ) {
        if (!accessChecked.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = DesignTokens.navy, strokeWidth = 2.dp)
            }
        } else {
            // In chat the header is hidden and only the status bar padding is kept.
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
                        // While the tour runs the bell does nothing. Otherwise it opens the sheet
                        // and refreshes notifications.
                        if (!tourActive.value) {
                            sheet.value = true
                            reloadNotifications(scope, api, notes, unread)
                        }
                    },
                )
            } else {
                Spacer(Modifier.statusBarsPadding())
            }
            // The pull-to-refresh connection wraps every body, including chat, which the
            // connection itself skips.
            Box(Modifier.weight(1f).nestedScroll(nestedConnection)) {
                // Branch order matters. Chat is checked first, then an open appeal panel overrides
                // any tab. Overview is the fallback for unknown tab ids and for supporters on tabs
                // with no supporter branch.
                when {
                    // The third argument is true while the tour is not done or an offer is
                    // pending. The first callback starts the tour. The second ends it without
                    // navigation, so no done dialog opens.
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
                    panel.value == "legal" || panel.value == "inquiry" -> {
                        // The draft and setter are chosen by reading panel.value at call time, so
                        // each kind edits only its own topic and text.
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
                                // A fresh SubmitApplication is built with the drafts, busy, toast
                                // and the reload holders, and invoked inside a launch on the
                                // screen scope.
                                scope.launch {
                                    SubmitApplication(
                                        session, api, busy, user, panel, legalTopic, inqTopic,
                                        legalText, inqText, scope, toast, onLocked, accessChecked,
                                        apps, notes, unread, photoBitmap
                                    )()
                                }
                            },
                        )
                    }
                    // Members only. Its back action returns to overview and clears any panel.
                    tab.value == "membership" && !isSupporter ->
                        MembershipPanel(user.value, { goTab(tab, panel, "overview") })
                    tab.value == "profile" || (isSupporter && tab.value == "profile") ->
                        ProfilePanel(user.value, onLogout)
                    // Supporter-only tabs; for members these ids fall through to the overview.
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
            // Tab taps are ignored during the tour. Otherwise they switch tab and close any open
            // panel.
            CabTabBar(
                tabs,
                tab.value,
                Modifier.cabinetTourTarget("tabs", tourTargets, activeTourKey),
                { id ->
                    if (!tourActive.value) {
                        tab.value = id
                        panel.value = null
                    }
                },
            )
        }
    }

    // Drawn after the root column, so it sits over the content. It appears only on overview with
    // no panel open, which startTour arranges.
    if (tourActive.value && tab.value == "overview" && panel.value == null) {
        Box(Modifier.fillMaxSize()) {
            CabinetTourOverlay(
                tourStep.intValue,
                tourTargets,
                rootOrigin.value,
                {
                    // Advances one step, or on the last index finishes with navigation, which
                    // returns to overview and opens the done dialog. With four steps, lastIndex is
                    // 3: taps move 0→1→2→3, and the fourth tap finishes.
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
                    // Same rule as the previous callback.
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
                    // Skipping ends the tour without navigation, so the done dialog is not opened.
                    finishTour(
                        scope, tourActive, tourStep, chatTourOffer, session,
                        tourDone, tourShowDone, tab, panel, false
                    )
                },
            )
        }
    }

    // The dialog's dismiss clears the flag; only finishTour with navigation sets it.
    if (tourShowDone.value) {
        CabinetTourDoneDialog { tourShowDone.value = false }
    }

    // The sheet exists only while sheet is true, and dismissing clears it. sheetState skips the
    // half-open stage.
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
                // ReadAllAction supplies the click handler, built on the same notes and unread
                // holders as the list.
                TextButton(
                    onClick = ReadAllAction(scope, api, notes, unread),
                    content = ScreenLambdas.Cabinet.readAllLabel,
                )
                TextButton(onClick = { reloadNotifications(scope, api, notes, unread) }) {
                    Text("Обновить")
                }
            }
            // A fixed height of 420dp gives the lazy list bounded height inside the sheet.
            LazyColumn(Modifier.fillMaxWidth().padding(16.dp).height(420.dp)) {
                // NotesLazyListContent returns a function that is applied to this LazyListScope to
                // emit the rows.
                NotesLazyListContent(notes, scope, api, unread)(this)
            }
        }
    }
}

// Accessors and setters for the screen's remembered state holders.
private fun MutableState<UserDto>.user() = value
private fun MutableState<List<ApplicationDto>>.applications() = value
private fun MutableState<List<NotificationDto>>.notifications() = value
private fun MutableIntState.unreadCount() = intValue
private fun MutableState<String>.theme() = value
private fun MutableState<String>.fcmStatus() = value
private fun MutableState<Boolean>.open() = value
private fun MutableState<Boolean>.open(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showNotes() = value
private fun MutableState<Boolean>.showNotes(value: Boolean) { this.value = value }
private fun MutableState<String?>.toast() = value
/**
 * showToast below uses toast and setToast to show and clear the message.
 */
private fun MutableState<String?>.setToast(value: String?) { this.value = value }
private fun MutableState<List<NotificationDto>>.setNotes(value: List<NotificationDto>) { this.value = value }
private fun MutableIntState.setUnreadCount(value: Int) { intValue = value }
private fun MutableState<String>.manageOrigin() = value
private fun MutableState<String>.manageRole() = value
private fun MutableState<String>.manageLogin() = value
private fun MutableState<String>.managePassword() = value
private fun MutableState<Boolean>.changingPassword() = value
private fun MutableState<Boolean>.changingPassword(value: Boolean) { this.value = value }
private fun MutableState<ImageBitmap?>.managedQrBitmap() = value
private fun MutableState<Boolean>.managedSaving() = value
private fun MutableState<Boolean>.managedSaving(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.userQrLoading() = value
private fun MutableState<Boolean>.userQrLoading(value: Boolean) { this.value = value }
private fun MutableIntState.manageQrVersion() = intValue
private fun MutableState<Boolean>.bindingTelegram() = value
private fun MutableState<Boolean>.bindingTelegram(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.confirmUnbindTelegram() = value
private fun MutableState<Boolean>.confirmUnbindTelegram(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.showStatus() = value
private fun MutableState<Boolean>.showStatus(value: Boolean) { this.value = value }
private fun MutableState<Offset>.statusCenter() = value
private fun MutableState<Offset>.statusCenter(value: Offset) { this.value = value }

/**
 * Shows text, then clears it after 2.2 s, but only if the same text is still shown. Example: "A"
 * at 0 ms and "B" at 1000 ms. At 2200 ms the first job sees "B" and leaves it, and the second job
 * clears it at 3200 ms.
 */
internal fun showToast(scope: CoroutineScope, toast: MutableState<String?>, text: String) {
    toast.setToast(text)
    scope.launch {
        delay(2200)
        if (toast.toast() == text) toast.setToast(null)
    }
}

/**
 * Refreshes the list and unread count together in a launch and returns at once. It is used by the
 * bell, the sheet's refresh button and the openNotifications effect.
 */
internal fun reloadNotifications(
    scope: CoroutineScope,
    service: SvoApiService,
    notifications: MutableState<List<NotificationDto>>,
    unreadCount: MutableIntState
) {
    scope.launch {
        try {
            val response = service.notifications()
            notifications.setNotes(response.items)
            unreadCount.setUnreadCount(response.unreadCount)
        } catch (e: Exception) {
            // failures leave the current notifications unchanged
        }
    }
}

// Overview panel: greeting, stats, action cards and the application list, chosen by the user's role.
@Composable
private fun OverviewPanel(
    user: UserDto?,
    apps: List<ApplicationDto>,
    isSupporter: Boolean,
    isRelative: Boolean,
    tourTargets: Map<String, Rect>,
    activeTourKey: String? = null,
    onLegal: () -> Unit,
    onInquiry: () -> Unit,
    onMembership: () -> Unit,
    onDocs: () -> Unit,
    onContinueAnketa: () -> Unit,
) {
    // Counts applications in progress: status exactly "new", or containing "work" or "работ" in
    // any case. A null status counts as empty and is not active.
    val active = apps.count { a ->
        val s = a.status.orEmpty()
        s == "new" || s.contains("work", true) || s.contains("работ", true)
    }

    // The whole panel scrolls as one column, so its leftover drag reaches the parent's
    // pull-to-refresh connection.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        when {
            // Supporters see only static content; their action cards have empty handlers and no
            // tour targets.
            isSupporter -> {
                CabHelloTitle("Спасибо, что с нами", "Кабинет волонтёра")
                CabStatsRow(
                    labelsTriple = Triple("События", "Заявки", "Профиль"),
                    valuesTriple = Triple(
                        "—",
                        apps.size.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                    ),
                )
                CabActionCard("Мероприятия", "Автопробег, сборы, встречи", Icons.Default.CalendarMonth) { }
                CabActionCard("Музей СВО", "Помощь на экскурсиях", Icons.Default.Assignment) { }
                CabActionCard("Помощь фонду", "Реквизиты и сборы", Icons.Default.Favorite) { }
                CabSectionTitle("Ближайшие события")
                Text(
                    text = "Список событий появится здесь после публикации на сайте.",
                    color = DesignTokens.muted,
                    fontSize = 13.sp,
                    fontFamily = appFontFamily,
                )
            }
            // The family layout's documents card calls onDocs, which the root wires to the
            // membership tab, as it does onMembership.
            isRelative -> {
                CabHelloTitle("Кабинет семьи", "Поддержка рядом")
                CabStatsRow(
                    labelsTriple = Triple("Обращения", "Документы", "Членство*"),
                    valuesTriple = Triple(
                        apps.size.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                        "—",
                    ),
                    modifier = cabinetTourTarget(Modifier, "stats", tourTargets, activeTourKey),
                )
                Text(
                    text = "* Членство организации — путь участника СВО, не родственника.",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = DesignTokens.muted,
                    fontSize = 11.sp,
                    fontFamily = appFontFamily,
                )
                CabActionCard(
                    "Юридическая помощь",
                    "Для семей военнослужащих",
                    Icons.Default.Gavel,
                    cabinetTourTarget(Modifier, "legal", tourTargets, activeTourKey),
                    onLegal,
                )
                CabActionCard(
                    "Другие вопросы",
                    "Сопровождение и поддержка",
                    Icons.AutoMirrored.Filled.Chat,
                    cabinetTourTarget(Modifier, "inquiry", tourTargets, activeTourKey),
                    onInquiry,
                )
                CabActionCard(
                    "Мои документы",
                    "Анкета, заявление, согласие",
                    Icons.Default.Assignment,
                    cabinetTourTarget(Modifier, "membership", tourTargets, activeTourKey),
                    onDocs,
                )
                CabSectionTitle("Мои обращения")
            }
            else -> {
                CabHelloTitle("Добро пожаловать", "Ваш кабинет")
                // The form prompt appears only while verification is pending and no full name is
                // stored; a missing profile also counts as blank.
                val showAnketa = user?.verificationStatus == "pending" &&
                    user?.profile?.get("fullName")?.toString().isNullOrBlank()
                if (showAnketa) {
                    CabActionCard(
                        "Продолжить анкету",
                        "Завершите регистрацию в приложении",
                        Icons.Default.Assignment,
                    ) { onContinueAnketa() }
                }
                // Member stats: total applications, the active count above, and a mark that is ✓
                // only for "verified".
                CabStatsRow(
                    labelsTriple = Triple("Заявки", "В работе", "Членство"),
                    valuesTriple = Triple(
                        apps.size.toString(),
                        active.toString(),
                        if (user?.verificationStatus == "verified") "✓" else "…",
                    ),
                    modifier = cabinetTourTarget(Modifier, "stats", tourTargets, activeTourKey),
                )
                CabActionCard(
                    "Юридическая помощь",
                    "Для участников СВО и их семей",
                    Icons.Default.Gavel,
                    cabinetTourTarget(Modifier, "legal", tourTargets, activeTourKey),
                    onLegal,
                )
                CabActionCard(
                    "Другие вопросы",
                    "Обращения по поддержке",
                    Icons.AutoMirrored.Filled.Chat,
                    cabinetTourTarget(Modifier, "inquiry", tourTargets, activeTourKey),
                    onInquiry,
                )
                CabActionCard(
                    "Членство",
                    "Анкета, документы, статус",
                    Icons.Default.Assignment,
                    cabinetTourTarget(Modifier, "membership", tourTargets, activeTourKey),
                    onMembership,
                )
                CabSectionTitle("Мои заявки")
            }
        }
        // The application list and its tour target exist only for non-supporters.
        if (!isSupporter) {
            Column(modifier = cabinetTourTarget(Modifier, "apps", tourTargets, activeTourKey)) {
                if (apps.isEmpty()) {
                    Text(
                        text = "Пока нет обращений — воспользуйтесь кнопками выше",
                        modifier = Modifier.padding(top = 4.dp),
                        color = DesignTokens.muted,
                        fontSize = 13.sp,
                        fontFamily = appFontFamily,
                    )
                } else {
                    apps.forEach { a ->
                        val st = statusPill(a.status)
                        // The title falls back from the description cut to 40 characters, to the
                        // type, to a fixed label. The subtitle falls back from the ticket number,
                        // to the creation time, to empty.
                        CabListItem(
                            title = a.description?.take(40) ?: a.type ?: "Обращение",
                            sub = a.ticketNumber ?: a.createdAt ?: "",
                            pill = st.first,
                            ok = st.second,
                            err = st.third,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a raw status to a label and two flags, ok and err. The status is trimmed and lowercased,
 * underscores and dashes become spaces, and branches are tried top down. "IN_WORK" becomes "in
 * work" and gives ("В работе", false, false). "rejected" fails the earlier tests and gives
 * ("Отклонено", false, true). null becomes "" and falls to "Заявка".
 */
private fun statusPill(status: String?): Triple<String, Boolean, Boolean> {
    val n = status?.trim()?.lowercase().orEmpty().replace('_', ' ').replace('-', ' ')
    return when {
        // "new" must match exactly, so a status like "renewed" goes on to the later tests.
        n == "new" -> Triple("Проверка", false, false)
        n.contains("work") || n.contains("работ") -> Triple("В работе", false, false)
        n.contains("wait") || n.contains("ожид") -> Triple("Ответ", false, false)
        // Only this branch sets ok, and only the rejection branch sets err.
        n.contains("closed") || n.contains("done") || n.contains("закры") -> Triple("Завершено", true, false)
        n.contains("reject") || n.contains("отклон") -> Triple("Отклонено", false, true)
        else -> Triple("Заявка", false, false)
    }
}

// Appeal panel: a scrollable column with a title, an optional legal-help note,
// a topic picker, a description field and a submit button.
@Composable
private fun AppealPanel(
    isLegal: Boolean, topic: String, text: String,
    onTopic: (String) -> Unit, onText: (String) -> Unit,
    busy: Boolean, onBack: () -> Unit, onSubmit: () -> Unit,
) {
    // Both lists start with an empty entry, which the picker drops. Because the topic also starts
    // empty, nothing is highlighted at first.
    val topics = if (isLegal)
        listOf("", "Жильё", "Выплаты и компенсации", "Льготы и статус", "Другое")
    else
        listOf("", "Льготы", "Мероприятия", "Документы", "Другое")
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("Обращение", if (isLegal) "Юридическая помощь" else "Другие вопросы")
        if (isLegal) {
            Text(
                "Для участников СВО и их семей.",
                Modifier.padding(bottom = 14.dp), color = DesignTokens.muted,
                fontSize = 13.sp, fontFamily = appFontFamily,
            )
        }
        DesignFormCard {
            Text("Тема", color = DesignTokens.navy, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            TopicPicker(topics, topic, onTopic)
            Spacer(Modifier.height(12.dp))
            Text("Описание", color = DesignTokens.navy, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            BasicTextField(
                value = text, onValueChange = onText,
                modifier = Modifier.fillMaxWidth().height(110.dp).padding(top = 8.dp)
                    .background(DesignTokens.sand, RoundedCornerShape(12.dp))
                    .border(1.dp, DesignTokens.line, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                textStyle = TextStyle(color = DesignTokens.text, fontSize = 14.sp,
                    fontFamily = appFontFamily))
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only when not busy and both topic and text are non-blank, so whitespace-only
        // text keeps it disabled. While busy, the label turns to an ellipsis.
        DesignGoldButton(
            if (busy) "…" else "Отправить обращение",
            !busy && topic.isNotBlank() && text.isNotBlank(), onSubmit,
        )
    }
}

/**
 * A vertical list of choice rows. A row is filled navy when its text equals selected, and a tap
 * reports the option back without storing it here.
 */
@Composable
private fun TopicPicker(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Empty options are skipped, so the blank first entry from AppealPanel never becomes a
        // row.
        options.filter { it.isNotEmpty() }.forEach { o ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected == o) DesignTokens.navy else Color.White)
                    .border(1.dp, DesignTokens.line, RoundedCornerShape(12.dp))
                    .clickable { onSelect(o) }
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    o,
                    color = if (selected == o) Color.White else DesignTokens.text,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = appFontFamily,
                )
            }
        }
    }
}

/**
 * Shows the stored form ticket, or "—", and a status that is confirmed only for "verified". The
 * document rows come from a fixed list.
 */
@Composable
private fun MembershipPanel(dto: UserDto?, onBack: () -> Unit) {
    val ticket = dto?.profile?.get("anketaTicket")?.toString() ?: "—"
    val confirmed = dto?.verificationStatus == "verified"
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("Членство", "Статус в организации")
        CabMemCard(ticket, if (confirmed) "Подтверждён" else "На проверке", confirmed)
        CabSectionTitle("Документы")
        listOf(
            "Анкета" to "PDF · подписана SMS",
            "Заявление" to "PDF",
            "Согласие на ПДн" to "PDF",
        ).forEach { (t, s) ->
            CabListItem(t, s, "→")
        }
    }
}

/**
 * Builds a numbered list from three fixed steps. The header count comes from steps.size, and each
 * row repeats its third value as the pill.
 */
@Composable
private fun HistoryPanel(onBack: () -> Unit) {
    val steps = listOf(
        Triple("Офис", "Валидация по участку и функции", "06.01.2026"),
        Triple("Электрогорск", "Отправка на Москву (Moscow Region Seller ID)", "10–11 января"),
        Triple("Шереметьево", "Принято на обработку (ГТД)", "12.01.2026"),
    )
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        CabPanelBack(onBack)
        CabHelloTitle("История отправок", "Маршрут и даты передачи")
        CabMemCard("Отправки", "${steps.size} записей", false)
        // Numbering starts at 1 from the zero-based index.
        steps.forEachIndexed { i, (a, b, c) ->
            CabListItem(
                "${i + 1}. $a",
                "$b — $c",
                c,
            )
        }
    }
}

/**
 * A static list of four template rows, each drawn with empty pill text and a false flag.
 */
@Composable
private fun FormsTabSection() {
    val bundle = listOf(
        "СВХ" to "наименование, адрес, таможня",
        "Таможня" to "номер поста",
        "Страна происхождения" to "вручную",
        "Сортировка" to "автоматически при печати",
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        CabSectionTitle("Пакет шаблонов")
        bundle.forEach { (t, s) ->
            CabListItem(t, s, "", false)
        }
    }
}

/**
 * Formats a price with the "SV" suffix. Values within 0.01 of a whole number print as an integer;
 * others print with two decimals in US locale, so the separator is a dot. Examples: 3.0 gives "3
 * SV", 12.5 gives "12.50 SV", null gives "0 SV".
 */
private fun fmtPrice(p: Double?): String {
    val x = p ?: 0.0
    return if (abs(x - Math.rint(x)) < 0.01) "${x.toInt()} SV" else String.format(Locale.US, "%.2f SV", x)
}

@Composable
private fun OpsLogicSection() {
    // Карточки по 2 в ряд
    val tiles: List<Pair<String, String>> = listOf(
        "Инструменты" to "Набор инструментов — из пула вашего ПВЗ",
        "Доставка в пункты" to "Подготовка пакета к передаче в логистику",
        "Дронище" to "Запуск разового дрону по городской маршрутке (кейс)",
    )
    // chunked(2) turns the three tiles into rows of 2 and 1.
    val rows = tiles.chunked(2)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CabSectionTitle("Логические операции")
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                row.forEach { (a, b) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .border(1.dp, DesignTokens.line, RoundedCornerShape(14.dp))
                            .clickable { }
                            .padding(12.dp),
                    ) {
                        Column {
                            Text(a, fontWeight = FontWeight.Bold, color = DesignTokens.navy, fontSize = 14.sp, fontFamily = appFontFamily)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                b, fontSize = 12.sp, color = Color(0xFF64748B), lineHeight = 16.sp, fontFamily = appFontFamily
                            )
                        }
                    }
                }
                // In the one-tile row this spacer takes the second weight, so the lone tile stays
                // half width instead of stretching.
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Profile card rows use "—" for missing fields. The role and status lines reuse the header's
 * helpers, so both places show the same wording.
 */
@Composable
private fun ProfilePanel(dto: UserDto?, onLogout: () -> Unit) {
    val fullName = dto?.profile?.get("fullName")?.toString() ?: "—"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CabHelloTitle("Профиль", "Ваши данные")
        CabProfileCard(
            listOf(
                "ФИО" to fullName,
                "Роль" to cabRoleLine(dto),
                "Телефон" to (dto?.phone ?: "—"),
                "Регион" to (dto?.profile?.get("region")?.toString() ?: "—"),
                "Членство" to (dto?.profile?.get("anketaTicket")?.toString() ?: "—"),
                "Статус" to cabStatusBadge(dto),
            ),
        )
        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onLogout) { Text("Выйти из аккаунта") }
    }
}

/**
 * A static text panel for the supporter events tab; unlike the other panels it does not scroll.
 */
@Composable
private fun SupporterEventsPanel() {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CabHelloTitle("События", "Мероприятия организации")
        Text(
            text = "Актуальные мероприятия появятся здесь после публикации на сайте.",
            color = DesignTokens.muted,
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            lineHeight = 18.sp,
        )
    }
}

/**
 * A static text panel for the supporter fund tab, without scrolling.
 */
@Composable
private fun SupporterFundPanel() {
    Column(Modifier.padding(14.dp)) {
        CabHelloTitle("Фонд", "Помощь организации")
        Text(
            "Реквизиты и информация о сборах — на сайте АНО «Рассвет» или через чат с координатором.",
            color = DesignTokens.muted,
            fontSize = 13.sp,
            fontFamily = appFontFamily,
            lineHeight = 18.sp,
        )
    }
}

/**
 * Takes two letters from the stored full name: the first letters of the first two words, or the
 * first two letters of a single word. "Alpha Beta Gamma" gives "AB", "Alpha" gives "Al", and a
 * blank or missing name gives the fixed default.
 */
private fun cabInitials(user: UserDto?): String {
    val full = user?.profile?.get("fullName")?.toString().orEmpty()
    if (full.isBlank()) return "СИ"
    val parts = full.split(" ").filter { it.isNotBlank() }
    return when {
        parts.size >= 2 -> "" + parts[0].first() + parts[1].first()
        parts.isNotEmpty() -> parts[0].take(2)
        else -> "СИ"
    }
}

/**
 * Short form with the first word in full, then initials of the second and third words. "Alpha Beta
 * Gamma" gives "Alpha B. G.". "Alpha Beta" gives "Alpha B. ", which trim turns into "Alpha B.". A
 * single word is returned as stored.
 */
private fun cabShortName(user: UserDto?): String {
    val full = user?.profile?.get("fullName")?.toString().orEmpty()
    if (full.isBlank()) return "Участник"
    val parts = full.split(" ").filter { it.isNotBlank() }
    return if (parts.size >= 2) {
        val middle = parts.getOrNull(2)?.let { "${it.first()}." }.orEmpty()
        "${parts[0]} ${parts[1].first()}. $middle".trim()
    } else {
        full
    }
}

/**
 * Picks the role line from cabinetKind, else userType; the three family kinds append the stored
 * relation after a dot. Kind "relative" with relation "X" gives "Родственник · X", and any other
 * or null kind gives the member line.
 */
private fun cabRoleLine(user: UserDto?): String {
    val type = user?.cabinetKind ?: user?.userType
    val relation = user?.profile?.get("relation")?.toString().orEmpty()
    return when (type) {
        "supporter" -> "Сторонник · волонтёр"
        "family_fallen", "relative", "family_veteran" -> "Родственник" + if (relation.isNotBlank()) " · $relation" else ""
        else -> "Участник СВО · член организации"
    }
}

/**
 * Badge text from the verification status. "verified" splits into two labels by whether
 * cabinetKind or userType is "supporter". "documents_pending" and "review" share one label, and
 * unknown or null statuses ask the user to fill in the form.
 */
private fun cabStatusBadge(user: UserDto?): String = when (user?.verificationStatus) {
    "verified" -> if (user?.cabinetKind == "supporter" || user?.userType == "supporter") "Активен" else "Проверен"
    "documents_pending", "review" -> "На проверке"
    "rejected" -> "Отклонено"
    else -> "Заполните анкету"
}
