/*
 * Chooses the top-level screen from the Session flows: the login screen, then the AI consent
 * screen, then a tabbed shell. The shell observes AppState, Recorder, Uploads and Updates through
 * collectAsState, so writing any of those values is how navigation happens. It draws the selected
 * tab inside a Scaffold with a bottom bar and a floating orb. The update dialog, the full-screen
 * recorder, the inbox and the review layers are drawn after the Scaffold. Because of that order
 * they sit above it, and their back handlers are registered after the shell's.
 */
package be.pellerel.moun.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.AppState
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.LocalPrefs
import be.pellerel.moun.data.Session
import be.pellerel.moun.data.Updates
import be.pellerel.moun.recording.RecordKind
import be.pellerel.moun.recording.Recorder
import be.pellerel.moun.recording.Uploads
import be.pellerel.moun.ui.theme.Moun

/**
 * Order of checks matters: a null token shows login whatever the consent value, and the consent
 * screen only appears for a signed-in session.
 */
@Composable
fun RootScreen(onStartRecording: (RecordKind) -> Unit) {
    val token by Session.token.collectAsState()
    val consent by Session.aiConsent.collectAsState()
    Box(Modifier.fillMaxSize().background(Moun.bg), contentAlignment = Alignment.TopStart) {
        when {
            token == null -> LoginScreen()
            !consent -> {
                // Keyed on Unit, so it runs once each time this branch enters composition. The
                // null check skips the profile load when Auth.me already holds a value.
                LaunchedEffect(Unit) { if (Auth.me.value == null) Auth.loadMe() }
                AiConsentScreen()
            }
            else -> MainScreen(onStartRecording)
        }
    }
}

@Composable
private fun MainScreen(onStartRecording: (RecordKind) -> Unit) {
    val tab by AppState.tab.collectAsState()
    val openRec by AppState.openRecording.collectAsState()
    val showRecorder by AppState.showRecorder.collectAsState()
    val showInbox by AppState.showInbox.collectAsState()
    val showReview by AppState.showReview.collectAsState()
    val recState by Recorder.state.collectAsState()
    val justUploaded by Uploads.justUploaded.collectAsState()
    val update by Updates.available.collectAsState()
    val ctx = LocalContext.current
    // Held with remember only, so a dismissal lasts while MainScreen stays composed. Signing out
    // and back in recreates it and can show the dialog again.
    var updateDismissed by remember { mutableStateOf(false) }

    // These run once per entry into MainScreen, not on every recomposition.
    LaunchedEffect(Unit) { if (Auth.me.value == null) Auth.loadMe() }
    LaunchedEffect(Unit) { Updates.check() }
    // Réglages d'enregistrement du compte, lus par le service avant toute visite des réglages.
    LaunchedEffect(Unit) { LocalPrefs.refresh() }
    // Un upload qui vient de finir ouvre le détail.
    LaunchedEffect(justUploaded) {
        // The effect restarts whenever justUploaded changes. Resetting it to null first makes the
        // restart caused by that reset a no-op, so one upload is handed to AppState.open once.
        justUploaded?.let {
            Uploads.justUploaded.value = null
            AppState.open(it)
        }
    }

    // Back goes to Home from another tab with no overlay open, and from no detail on the Recordings
    // tab. The recorder and that detail register their own handlers. On Home this is disabled, so
    // back falls through to the system.
    BackHandler(enabled = tab != AppState.Tab.Home && !showRecorder && (openRec == null || tab != AppState.Tab.Recordings)) {
        // Example: on Agenda with the recorder hidden the condition is true, so back returns Home.
        // A second back, now on Home, is left to the system.
        AppState.tab.value = AppState.Tab.Home
    }

    // The content padding from Scaffold keeps tab content and the orb above the bottom bar.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color(0xFF0E1218), tonalElevation = 0.dp) {
                // List order sets the bar order. Tapping any other tab leaves openRecording
                // untouched, so coming back to Recordings shows the same detail.
                listOf(
                    Triple(AppState.Tab.Home, "Accueil", Icons.Outlined.Home),
                    Triple(AppState.Tab.Agenda, "Agenda", Icons.Outlined.CalendarMonth),
                    Triple(AppState.Tab.Assistant, "Demander", Icons.Outlined.AutoAwesome),
                    Triple(AppState.Tab.Recordings, "Enregistrements", Icons.Outlined.GraphicEq),
                    Triple(AppState.Tab.Settings, "Réglages", Icons.Outlined.Tune),
                ).forEach { (t, label, icon) ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = {
                            // Re-taper l'onglet « Enregistrements » quand on est DÉJÀ dessus
                            // = revenir à la liste.
                            if (t == AppState.Tab.Recordings && tab == t) AppState.openRecording.value = null
                            AppState.tab.value = t
                        },
                        icon = { Icon(icon, label) },
                        label = { Text(label, fontSize = 9.5.sp, softWrap = false, maxLines = 1) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Moun.accent,
                            selectedTextColor = Moun.accent,
                            indicatorColor = Moun.accent.copy(alpha = 0.12f),
                            unselectedIconColor = Moun.muted,
                            unselectedTextColor = Moun.muted,
                        ),
                    )
                }
            }
        },
        containerColor = Moun.bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Recordings shows either the list or the open recording's detail.
            when (tab) {
                // Home is the only tab given the start-recording callback.
                AppState.Tab.Home -> HomeScreen(onStartRecording = onStartRecording)
                AppState.Tab.Agenda -> AgendaScreen()
                AppState.Tab.Assistant -> AssistantScreen()
                AppState.Tab.Recordings -> {
                    // Copied to a local so it can be smart-cast to non-null, since a property read
                    // through a delegate cannot be.
                    val rec = openRec
                    if (rec == null) RecordingsScreen()
                    else {
                        // Composed only while a detail is shown and registered after the shell's
                        // handler, so back clears the detail and returns to the list.
                        BackHandler { AppState.openRecording.value = null }
                        RecordingDetailScreen(rec)
                    }
                }
                AppState.Tab.Settings -> SettingsScreen()
            }

            // Example: idle on Home hides the orb, and idle on a Recordings detail hides it too.
            // Idle on the Recordings list shows it, and any non-idle state shows it on every tab.
            if (recState == Recorder.State.Idle && (tab != AppState.Tab.Recordings || openRec != null)) {
                // no orb while idle, except on the recordings list
            } else {
                // Aligned inside the padded Box, so it floats 14dp above the bottom bar.
                RecordOrb(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp))
            }
        }
    }

    // Popin « mise à jour dispo » : télécharger → ouvrir le fichier .apk pour l'installer.
    update?.let { r ->
        if (!updateDismissed) {
            // Shown while Updates.available is non-null and not dismissed. Every button and an
            // outside tap set the flag, so the dialog goes away for the rest of this composition.
            AlertDialog(
                onDismissRequest = { updateDismissed = true },
                confirmButton = {
                    TextButton(onClick = {
                        updateDismissed = true
                        runCatching {
                            // The flag is set before this call, so the dialog closes even if it
                            // throws. One such failure is no app handling ACTION_VIEW for the URL,
                            // and runCatching swallows it.
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(Updates.apkUrl))
                            )
                        }
                    }) { Text("Mettre à jour") }
                },
                dismissButton = {
                    TextButton(onClick = { updateDismissed = true }) { Text("Plus tard") }
                },
                title = { Text("Giny ${r.versionName} est disponible") },
                text = {
                    Text(
                        (r.notes.takeIf { it.isNotBlank() }
                            ?: "Une nouvelle version de l'app est prête.") +
                        "\n\nTélécharge-la puis ouvre le fichier pour l'installer : tes enregistrements et ta connexion sont gardés."
                    )
                },
            )
        }
    }

    // Recorder takes over the whole screen.
    AnimatedVisibility(
        visible = showRecorder,
        enter = slideInVertically { it },
        exit = slideOutVertically { it },
    ) {
        // Registered later than the shell's handler, which is also disabled while showRecorder is
        // true, so back hides the recorder first.
        BackHandler { AppState.showRecorder.value = false }
        RecorderScreen(onStartRecording = onStartRecording)
    }
    // Drawn after the recorder, so the inbox and the review appear on top of it. Each one closes
    // by clearing its own AppState flag through the callback.
    if (showInbox) InboxScreen { AppState.showInbox.value = false }
    if (showReview) ReviewScreen { AppState.showReview.value = false }
}

/** Floating orb — opens the recorder; shows the elapsed time while a recording is running. */
@Composable
fun RecordOrb(modifier: Modifier = Modifier) {
    // Reads Recorder directly rather than taking state from MainScreen, so it can be placed on its
    // own.
    val state by Recorder.state.collectAsState()
    val elapsed by Recorder.elapsed.collectAsState()
    // Any state other than Idle counts as recording for the label, the content and the
    // accessibility text.
    val recording = state != Recorder.State.Idle
    // A tap clears autoStart before raising showRecorder. The same tap opens a new recorder or
    // returns to a running one.
    Box(
        modifier = modifier
            .size(58.dp)
            .shadow(16.dp, CircleShape, spotColor = Moun.violet, ambientColor = Moun.violet)
            .clip(CircleShape)
            .background(Moun.orbFlat)
            .clickable { AppState.autoStart.value = false; AppState.showRecorder.value = true }
            .semantics { contentDescription = if (recording) "Revenir à l'enregistrement" else "Enregistrer" },
        contentAlignment = Alignment.Center,
    ) {
        if (recording) {
            // Recomposes on each emission of Recorder.elapsed, so the time shown follows the
            // recorder.
            Text(Format.clock(elapsed), color = Moun.onGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        } else {
            // While idle the orb shows a small solid dot in place of the time.
            Box(Modifier.size(18.dp).clip(CircleShape).background(Moun.onGold))
        }
    }
}
