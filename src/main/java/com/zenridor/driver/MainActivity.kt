/*
 * Hosts the Compose UI. MainActivity reads a "load_id" push extra into an observable holder and
 * passes it down. ZenridorDriverApp starts the view model, shows the update dialog, and then shows
 * either the login screen or MainShell. While a driver is logged in, it also collects push events,
 * asks for notification permission and runs a 30-second refresh loop. MainShell keeps the selected
 * tab, the focused load and the POD load as remembered local state, and turns state.message into
 * snackbars. AppState flows down, and user actions go back up through lambdas that call
 * AppViewModel.
 */
package com.zenridor.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenridor.driver.push.Push
import com.zenridor.driver.ui.screens.DashboardScreen
import com.zenridor.driver.ui.screens.LoginScreen
import com.zenridor.driver.ui.screens.MyLoadsScreen
import com.zenridor.driver.ui.screens.NotificationsScreen
import com.zenridor.driver.ui.screens.ProofOfDeliveryScreen
import com.zenridor.driver.ui.theme.ZenridorDriverTheme
import com.zenridor.driver.ui.theme.bgColor
import com.zenridor.driver.ui.theme.borderColor
import com.zenridor.driver.ui.theme.inkColor
import com.zenridor.driver.ui.theme.mutedColor
import com.zenridor.driver.ui.theme.surfaceColor
import java.io.File
import kotlinx.coroutines.delay

/**
 * pushLoadId is Compose state, so a value set from onNewIntent recomposes the running UI without
 * recreating the activity.
 */
class MainActivity : ComponentActivity() {
    // Load id parsed from the intent's "load_id" extra (on create or onNewIntent).
    // ZenridorDriverApp clears it once it has been handled.
    private val pushLoadId = mutableStateOf<Int?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The notification channel is set up and the extra is read before setContent, so the first
        // composition already sees a pending load id.
        Push.ensureChannel(this)
        readPushExtra(intent)
        setContent {
            ZenridorDriverTheme {
                ZenridorDriverApp(
                    pushLoadId = pushLoadId.value,
                    onPushHandled = { pushLoadId.value = null }
                )
            }
        }
    }

    /**
     * When the activity is already running, a new push intent arrives here instead of through
     * onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readPushExtra(intent)
    }

    private fun readPushExtra(intent: Intent?) {
        // The extra is read as a string and then parsed: "42" gives 42, while a missing or
        // non-numeric value gives null and leaves the current value as it is.
        val id = intent?.getStringExtra("load_id")?.toIntOrNull()
        if (id != null) pushLoadId.value = id
    }
}

/**
 * 30 000 ms, meaning a poll every 30 seconds while the app is resumed.
 */
private const val AUTO_REFRESH_MS = 30_000L

/**
 * The order of this list is the order of the items in the bottom bar.
 */
val TABS: List<BottomTab> = listOf(BottomTab.Dashboard, BottomTab.MyLoads, BottomTab.Notifications)

@Composable
fun ZenridorDriverApp(
    pushLoadId: Int? = null,
    onPushHandled: () -> Unit = {},
    vm: AppViewModel = viewModel(),
) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()

    // Keyed on Unit, so init runs once each time ZenridorDriverApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.init(context) }

    // Show the update prompt over whatever is on screen (login included).
    // Required updates can't be dismissed.
    // The prompt is required when this build is older than minVersionCode. With version code 7, a
    // minVersionCode of 8 makes it required and impossible to dismiss, while 7 or lower makes it
    // optional and hidden once updateDismissed is set.
    state.update?.let { u ->
        val required = BuildConfig.VERSION_CODE < u.minVersionCode
        // This check comes before the login branch, so a required update blocks both the login
        // screen and the main screen.
        if (required || !state.updateDismissed) {
            // Download opens the manifest url in an outside app through ACTION_VIEW;
            // checkForUpdate stores only updates whose url is not blank.
            UpdateDialog(
                versionName = u.versionName ?: u.versionCode.toString(),
                notes = u.notes,
                required = required,
                onDownload = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(u.url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                onLater = { vm.dismissUpdate() },
            )
        }
    }

    // The return here means the effects below exist only while logged in. Logging out removes
    // them, which cancels push collection and the refresh loop.
    if (!state.isLoggedIn) {
        LoginScreen(
            isLoading = state.isLoginLoading,
            error = state.loginError,
            onLogin = { tenant, email, password -> vm.login(tenant, email, password) },
        )
        return
    }

    // Push: refresh whenever a push event arrives.
    LaunchedEffect(Unit) {
        // The content of each event is ignored; every event triggers a full refresh of loads and
        // notifications.
        Push.events.collect {
            vm.refreshAll()
        }
    }

    // Android 13+ runtime notification permission; the result is ignored.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not */ }
    LaunchedEffect(Unit) {
        // The permission request runs only on API 33 and later, and only while the permission has
        // not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Auto-refresh loads while the app is in the foreground. repeatOnLifecycle
    // cancels the loop when the app is backgrounded and restarts it on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so a new owner restarts the loop.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // The delay comes first, so the first automatic poll happens 30 seconds after
                // resume; the first data comes from init or login.
                delay(AUTO_REFRESH_MS)
                // autoRefresh checks initialization and login itself, and skips loads while a
                // refresh is still running.
                vm.autoRefresh()
            }
        }
    }

    // The POD callback's second string, named signerTitle here, reaches submitProofOfDelivery as
    // its notes argument.
    MainShell(
        state = state,
        onUpdateStatus = { loadId, status -> vm.updateLoadStatus(loadId, status) },
        onRefresh = { vm.refreshAll() },
        onLogout = { vm.logout() },
        onMessageShown = { vm.clearMessage() },
        onSubmitPod = { loadId, signerName, signerTitle, photoFile, signatureBytes ->
            vm.submitProofOfDelivery(loadId, signerName, signerTitle, photoFile, signatureBytes)
        },
        onClearPod = { vm.clearPodState() },
        onAlertsSeen = { vm.markAlertsRead() },
        pushLoadId = pushLoadId,
        onPushHandled = onPushHandled,
    )
}

/**
 * For a required update there is no Later button, and back presses or outside taps do nothing.
 */
@Composable
private fun UpdateDialog(
    versionName: String,
    notes: String?,
    required: Boolean,
    onDownload: () -> Unit,
    onLater: () -> Unit,
) {
    // For an optional update, closing the dialog counts the same as pressing Later and sets
    // updateDismissed.
    AlertDialog(
        onDismissRequest = { if (!required) onLater() },
        title = {
            Text(
                if (required) "Update required" else "Update available",
                color = inkColor, fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column {
                // The required text names only the target version; the optional text also shows
                // the installed version name.
                Text(
                    if (required) "This version of Zenridor Driver is no longer supported. " +
                        "Install version $versionName to continue."
                    else "Zenridor Driver $versionName is available. You're on ${BuildConfig.VERSION_NAME}.",
                    color = mutedColor,
                )
                // Notes are shown only when the manifest gives non-blank text.
                if (!notes.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(notes, color = inkColor, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                Text("After downloading, open the file and tap Install. Your loads are kept.",
                    color = mutedColor, fontSize = 12.sp)
            }
        },
        confirmButton = { TextButton(onClick = onDownload) { Text("Download update") } },
        dismissButton = if (required) null else {
            { TextButton(onClick = onLater) { Text("Later") } }
        },
        containerColor = surfaceColor,
    )
}

/**
 * This is the logged-in UI. Its local navigation state lives only while MainShell is composed, so
 * it resets after logout and a new login.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainShell(
    state: AppState,
    onUpdateStatus: (Int, String) -> Unit,
    onRefresh: () -> Unit,
    onLogout: () -> Unit,
    onMessageShown: () -> Unit,
    onSubmitPod: (Int, String, String, File?, ByteArray?) -> Unit,
    onClearPod: () -> Unit,
    onAlertsSeen: () -> Unit,
    pushLoadId: Int? = null,
    onPushHandled: () -> Unit = {},
) {
    var selectedTab by remember { mutableStateOf<BottomTab>(BottomTab.Dashboard) }
    var focusLoadId by remember { mutableStateOf<Int?>(null) }
    // Set when proof of delivery is requested for a load; drives the POD screen.
    var podLoadId by remember { mutableStateOf<Int?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // A tapped load-alert push jumps straight to that load in My Loads.
    LaunchedEffect(pushLoadId) {
        // The pending load is refreshed, focused and shown on My Loads, and then onPushHandled
        // clears it. Clearing re-runs this effect with null, which does nothing, so a later push
        // with the same id still works.
        if (pushLoadId != null) {
            onRefresh()
            focusLoadId = pushLoadId
            selectedTab = BottomTab.MyLoads
            onPushHandled()
        }
    }

    // The POD load is looked up in the current list each time. If a refresh drops the load, the
    // screen disappears even though podLoadId is still set.
    val podLoad = podLoadId?.let { id -> state.loads.firstOrNull { it.id == id } }
    // Close the POD screen once the server confirms the submission.
    LaunchedEffect(state.podCompletedLoadId) {
        // The screen closes only when the completed id matches the load whose POD screen is open.
        if (state.podCompletedLoadId != null && state.podCompletedLoadId == podLoadId) {
            podLoadId = null
            onClearPod()
        }
    }
    podLoad?.let { load ->
        ProofOfDeliveryScreen(
            load = load,
            isSubmitting = state.submittingPodLoadId == load.id,
            error = state.podError,
            onSubmit = { signerName, signerTitle, photoFile, signatureBytes ->
                onSubmitPod(load.id, signerName, signerTitle, photoFile, signatureBytes)
            },
            onDismiss = { podLoadId = null; onClearPod() },
        )
    }

    // showSnackbar suspends until the snackbar closes, and the message is cleared only after that.
    // A new message during that time restarts this effect and replaces the snackbar that is
    // showing.
    LaunchedEffect(state.message) {
        state.message?.let { msg ->
            snackbar.showSnackbar(msg)
            onMessageShown()
        }
    }

    // Notifications: auto mark-as-read once the driver has been on the tab a beat.
    val unreadAlerts = state.notifications.count { it.readAt == null }
    // The effect is keyed on tab and unread count. Leaving the tab within two seconds cancels it,
    // and once the count drops to zero it does nothing on the next run.
    LaunchedEffect(selectedTab, unreadAlerts) {
        if (selectedTab == BottomTab.Notifications && unreadAlerts > 0) {
            delay(2_000)
            onAlertsSeen()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (selectedTab) {
                            BottomTab.Dashboard -> "My Profile"
                            BottomTab.MyLoads -> "My Loads"
                            BottomTab.Notifications -> "Notifications"
                        },
                        fontWeight = FontWeight.Medium
                    )
                },
                actions = {
                    // Manual refresh (the loop also refreshes automatically).
                    IconButton(onClick = onRefresh) {
                        // The icon reflects only the loads request; a notifications refresh does
                        // not change it.
                        Icon(if (state.isLoadsLoading) Icons.Outlined.HourglassTop else Icons.Outlined.Refresh, contentDescription = "Refresh")
                    }
                    IconButton(onClick = onLogout) {
                        Icon(Icons.Outlined.Logout, contentDescription = "Logout")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = surfaceColor, titleContentColor = inkColor)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = surfaceColor, tonalElevation = 0.dp) {
                TABS.forEach { tab ->
                    NavigationBarItem(
                        icon = {
                            when (tab) {
                                // The Alerts tab uses an outlined icon inside a badge with the
                                // unread count instead of tab.icon; the badge is hidden when the
                                // count is zero.
                                BottomTab.Notifications -> BadgedBox(badge = {
                                    if (unreadAlerts > 0) Badge { Text("$unreadAlerts") }
                                }) { Icon(Icons.Outlined.Notifications, contentDescription = tab.label) }
                                else -> Icon(tab.icon, contentDescription = tab.label)
                            }
                        },
                        label = { Text(tab.label, fontSize = 10.sp) },
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = inkColor,
                            selectedTextColor = inkColor,
                            indicatorColor = borderColor,
                            unselectedIconColor = mutedColor,
                            unselectedTextColor = mutedColor
                        )
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) { data -> Snackbar(snackbarData = data) } },
        containerColor = bgColor
    ) { innerPadding ->
        Box(modifier = Modifier
            .fillMaxSize()
            .background(bgColor)
            .padding(innerPadding)
        ) {
            when (selectedTab) {
                BottomTab.Dashboard -> DashboardScreen(
                    driverName = state.driverName,
                    loads = state.loads,
                    loading = state.isLoadsLoading,
                )
                // focusLoadId stays set until MyLoadsScreen reports it as consumed, and then it
                // returns to null.
                BottomTab.MyLoads -> MyLoadsScreen(
                    loads = state.loads,
                    isLoading = state.isLoadsLoading,
                    updatingLoadId = state.updatingLoadId,
                    onUpdateStatus = onUpdateStatus,
                    onPodRequest = { load -> podLoadId = load.id },
                    focusLoadId = focusLoadId,
                    onFocusConsumed = { focusLoadId = null },
                )
                BottomTab.Notifications -> NotificationsScreen(
                    notifications = state.notifications,
                    isLoading = state.isNotificationsLoading && state.notifications.isEmpty(),
                    onOpenLoad = { n ->
                        val lid = n.loadId
                        if (lid != null && state.loads.any { it.id == lid }) {
                            // An alert moves to My Loads only if its load is in the current list;
                            // otherwise tapping it does nothing.
                            focusLoadId = lid
                            selectedTab = BottomTab.MyLoads
                        }
                    },
                )
            }
        }
    }
}
