/*
 * Builds the scrollable settings screen: account details, links to other setting blocks,
 * call-recording import, launch tips, failed uploads, and logout and account deletion. Screen
 * state lives in remembered Compose state. The user profile and the upload jobs are collected from
 * the flows in Auth and Uploads, so the screen redraws when they change. The two dialogs are drawn
 * after the main column and are driven by boolean flags that the buttons set. Account deletion
 * runs in a coroutine from the composition scope, which receives the dialog's state holders
 * directly. The exact-alarm block shows itself only while that permission is missing, and rechecks
 * it on each resume.
 */
package be.pellerel.moun.ui.screens

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.CallImport
import be.pellerel.moun.recording.Uploads
import be.pellerel.moun.reminders.Reminders
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = Auth.me.collectAsState().value
    // Recomputed on every recomposition from the latest job list; only jobs in the Failed state
    // reach the "Envois en attente" group further down.
    val failedUploads = Uploads.jobs.collectAsState().value.filter { it.state == Uploads.JobState.Failed }
    var showLogout by remember { mutableStateOf(false) }
    var showAiData by remember { mutableStateOf(false) }
    // Kept as raw MutableState objects, not just delegated vars, because the same holders are
    // handed to deleteAccountAction, so its writes show up in this dialog.
    val deleteDialog = remember { mutableStateOf(false) }
    var showDeleteAccount by deleteDialog
    var deleteConfirm by remember { mutableStateOf("") }
    val deleteFailure = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteFailure
    val deleteRunning = remember { mutableStateOf(false) }
    var deleting by deleteRunning
    // The switch starts on only when the import is enabled and the audio permission is still held;
    // if the permission was revoked, it starts off even though CallImport.enabled is true.
    var callImport by remember { mutableStateOf(CallImport.enabled && CallImport.hasPermission(context)) }
    var callImportMessage by remember { mutableStateOf<String?>(null) }
    // Registered during composition so it can be launched from the switch; the callback enables
    // the import only when the permission is granted, and otherwise leaves the switch off and
    // shows the refusal text.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            CallImport.enable(context)
            callImport = true
            callImportMessage = "Activé. Les prochains appels enregistrés partiront tout seuls."
        } else {
            callImportMessage = "Accès aux fichiers audio refusé : Giny ne peut pas lire les appels enregistrés."
        }
    }

    // Keyed on Unit, so the profile is refreshed once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { Auth.loadMe() }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Text("Réglages", color = Moun.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

        // The whole account group is skipped while the profile is still null, for example before
        // loadMe has delivered anything.
        me?.let {
            Group("Compte") {
                Line("Nom", it.name)
                Line("E-mail", it.email)
                Line("Espace", it.account)
                // Team members never see the WhatsApp line.
                if (!it.teamMember) Line("WhatsApp", if (it.whatsappLinked) "relié" else "à relier depuis le dashboard")
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().panel().clickable { showAiData = true },
            ) {
                Text("Données et IA", color = Moun.ink, modifier = Modifier.weight(1f))
                Text("Claude, OpenAI", color = Moun.muted)
            }
            Text(
                "Ce que Giny envoie aux fournisseurs d'IA, et ton accord.",
                color = Moun.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 4.dp),
            )
        }

        TeamSettings()

        AreasSettings()

        VoiceBriefSettings()

        TranscriptionSettings()

        CaptureSettings()

        GoalReminderSettings()

        Group("Appels téléphoniques") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Envoyer mes appels enregistrés", color = Moun.ink, modifier = Modifier.weight(1f))
                Switch(
                    checked = callImport,
                    onCheckedChange = { want ->
                        callImportMessage = null
                        when {
                            !want -> {
                                CallImport.disable(context)
                                callImport = false
                            }
                            CallImport.hasPermission(context) -> {
                                CallImport.enable(context)
                                callImport = true
                                callImportMessage = "Activé. Les prochains appels enregistrés partiront tout seuls."
                            }
                            else -> audioPermission.launch(CallImport.permission)
                        }
                    },
                    colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent),
                )
            }
            Text(
                "Android interdit aux apps d'enregistrer un appel, mais l'app Téléphone de ton appareil sait le faire : Téléphone > ⋮ > Paramètres > Enregistrer les appels. Giny envoie ensuite chaque nouvel appel enregistré comme une réunion (deux voix, compte rendu). Seuls les appels enregistrés après l'activation partent.",
                color = Moun.muted, fontSize = 13.sp,
            )
            callImportMessage?.let { Text(it, color = Moun.accent, fontSize = 13.sp) }
        }

        ExactRemindersSettings()

        Group("Lancer vite") {
            Text("Un geste du poignet : du haut de l'écran, balaie vers le bas pour ouvrir le bloc de menu, puis tape le bouton « Giny » (Réglages rapides > modifier pour l'ajouter). Ouvre Giny sur la capture et jette une note d'un coup, même quand le téléphone est éteint.", color = Moun.muted, fontSize = 13.sp)
            Text("Pour te connecter sans le téléphone, ajoute les raccourcis « Nouveau post-it » ou « Nouveau vocal » à l'écran d'accueil. Le ticket-caisse tactile du widget, lui, ne demande aucun téléchargement.", color = Moun.muted, fontSize = 13.sp)
        }

        Group("Sur ton ordinateur") {
            Text("Installe le bouton barre des tâches Windows : un seul clic ouvre la capture express (post-it texte ou vocal) le temps d'une note. Ouvre PowerShell et colle cette ligne :", color = Moun.muted, fontSize = 13.sp)
            Text(
                "irm downloads.example/install.ps1 | iex",
                color = Moun.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().panel().padding(10.dp),
            )
            Text("Utilisateurs restreints : cliquer droit sur le raccourci > Exécuter en tant qu'administrateur. Mises à jour silencieuses dans la barre système. Refais la même ligne pour désinstaller.", color = Moun.muted, fontSize = 13.sp)
            ComposableSingletonsSettings.desktopBadges()
        }

        Group("Sur le web") {
            TextButton(onClick = {
                runCatching {
                    // runCatching swallows the failure when no app can handle the view intent, so
                    // the tap simply does nothing. The address is built from Session.server.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${Session.server}/accueil")))
                }
            }) { Text("Ouvrir mon espace web dans le navigateur", color = Moun.ink) }
        }

        // The group appears only while at least one upload has failed; each retry is by job id.
        if (failedUploads.isNotEmpty()) {
            Group("Envois en attente") {
                failedUploads.forEach { job ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(job.title, color = Moun.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        TextButton(onClick = { Uploads.retry(context, job.id) }) {
                            Text("Réessayer", color = Moun.ink)
                        }
                    }
                }
            }
        }

        Column(
            Modifier.fillMaxWidth().panel(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TextButton(
                onClick = { showLogout = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Déconnexion", color = Moun.ink) }

            // Input and error are reset on each opening, so a "SUPPRIMER" typed earlier cannot
            // leave the confirm button already enabled.
            TextButton(
                onClick = {
                    deleteConfirm = ""
                    deleteError = null
                    showDeleteAccount = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Supprimer mon compte...", color = Moun.danger) }
        }

        Text(
            "Giny 1.12.0",
            color = Moun.muted,
            fontSize = 12.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }

    if (showAiData) AiDataSheet { showAiData = false }

    if (showDeleteAccount) {
        // The match is exact and case-sensitive after trimming: " SUPPRIMER " passes, but
        // "supprimer" does not. The check also fails while a deletion is running, which blocks a
        // second launch.
        val confirmed = deleteConfirm.trim() == "SUPPRIMER" && !deleting
        // Outside taps and back presses are ignored while deleting is true, so the dialog stays
        // open until the action changes the state.
        AlertDialog(
            onDismissRequest = { if (!deleting) showDeleteAccount = false },
            title = { Text("Supprimer ton compte", color = Moun.ink) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        "Ton compte et tout ce qu'il contient (notes, vocaux, enregistrements, contacts, tâches, rendez-vous, conversations) sont effacés tout de suite, sans retour possible. Tape SUPPRIMER pour confirmer.",
                    )
                    Field(value = deleteConfirm, onChange = { deleteConfirm = it }, label = "SUPPRIMER", modifier = Modifier.fillMaxWidth())
                    deleteError?.let { Text(it, color = Moun.danger, fontSize = 14.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = confirmed,
                    onClick = {
                        deleting = true
                        deleteError = null
                        scope.launch { deleteAccountAction(deleteDialog, deleteFailure, deleteRunning) }
                    },
                ) { Text(if (deleting) "Suppression…" else "Supprimer définitivement", color = if (confirmed) Moun.danger else Moun.muted) }
            },
            dismissButton = {
                TextButton(enabled = !deleting, onClick = { showDeleteAccount = false }) { Text("Annuler", color = Moun.ink) }
            },
        )
    }

    // The flag is cleared before logout() is launched, so the dialog closes right away whatever
    // the coroutine does afterwards.
    if (showLogout) {
        AlertDialog(
            onDismissRequest = { showLogout = false },
            title = { Text("Se déconnecter ?", color = Moun.ink) },
            text = { Text("Il faudra se reconnecter automatiquement depuis le lien WhatsApp de Giny 2.0.") },
            confirmButton = {
                TextButton(onClick = {
                    showLogout = false
                    scope.launch { logout() }
                }) { Text("Se déconnecter", color = Moun.ink) }
            },
            dismissButton = {
                TextButton(onClick = { showLogout = false }) { Text("Annuler", color = Moun.ink) }
            },
        )
    }
}

@Composable
private fun Group(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        Column(
            Modifier.fillMaxWidth().panel(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
}

@Composable
private fun Line(label: String, value: String) {
    // The weights 1 and 1.4 give the value about 58% of the row (1.4 / 2.4). A long value is cut
    // to one line with an ellipsis, while the label keeps its share.
    Row(verticalAlignment = Alignment.Top) {
        Text(label, color = Moun.ink, modifier = Modifier.weight(1f))
        Text(value, color = Moun.muted, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1.4f))
    }
}

/**
 * À partir d'Android 12 (API 31), les rappels à la minute près demandent
 * l'autorisation spéciale « Alarmes et rappels » (SCHEDULE_EXACT_ALARM).
 * Tant qu'elle manque, ce bloc l'affiche avec un bouton vers le réglage
 * système ; une fois accordée, il disparaît.
 */
@Composable
private fun ExactRemindersSettings() {
    // canScheduleExactAlarms only exists from API 31 (S) on, so on older versions nothing is drawn
    // and no check runs.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    val context = LocalContext.current
    val alarms = context.getSystemService(AlarmManager::class.java)!!
    // Seeded from the system at first composition; the resume effect below keeps it current.
    var allowed by remember { mutableStateOf(alarms.canScheduleExactAlarms()) }

    // Revérifie à chaque retour au premier plan ; si l'autorisation vient
    // d'être accordée, les rappels sont resynchronisés.
    LifecycleResumeEffect(Unit) {
        val nowAllowed = alarms.canScheduleExactAlarms()
        // Reminders are resynced only on a false-to-true change, for example when the user returns
        // from the system page after granting the permission. A resume where nothing changed does
        // not trigger a sync.
        if (nowAllowed && !allowed) Reminders.syncSoon(context, 1L)
        allowed = nowAllowed
        ExactRemindersSettingsPauseOrDispose(this)
    }

    // Placed after the resume effect, so the effect stays registered and can notice if the
    // permission is later revoked, which brings the block back.
    if (allowed) return

    Group("Rappels") {
        Text(
            "Pour que tes rappels sonnent à la minute près, autorise Giny dans « Alarmes et rappels ». Sans ça, ils peuvent arriver quelques minutes en retard.",
            color = Moun.muted, fontSize = 13.sp,
        )
        TextButton(onClick = {
            runCatching {
                // The package: URI opens this app's own entry in the "Alarmes et rappels"
                // settings. runCatching keeps the tap from crashing if the system cannot resolve
                // the intent.
                context.startActivity(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")),
                )
            }
        }) { Text("Ouvrir les réglages", color = Moun.ink) }
    }
}
