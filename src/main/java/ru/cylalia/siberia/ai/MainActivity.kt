package ru.cylalia.siberia.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.cylalia.siberia.ai.ui.theme.SiberiaAiTheme

class MainActivity : ComponentActivity() {

    private val openNotificationsState = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        openNotificationsState.value = intent?.getBooleanExtra("open_notifications", false) == true

        setContent {
            SiberiaAiTheme {
                // The callback clears the flag once handled, so recomposition does not reopen
                // notifications.
                AppRoot(
                    openNotifications = openNotificationsState.value,
                    onNotificationsOpened = { openNotificationsState.value = false }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning this intent rather than the launch one.
        setIntent(intent)
        // A missing or false extra leaves any pending request untouched.
        if (intent.getBooleanExtra("open_notifications", false)) {
            openNotificationsState.value = true
        }
    }
}
