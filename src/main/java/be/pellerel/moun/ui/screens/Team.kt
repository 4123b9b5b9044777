/*
 * Renders the onboarding checklist card and the team settings panel with its management bottom
 * sheet, all backed by remembered Compose state and server calls through Api. OnboardingCard
 * reloads the server's step list on every resume and hides itself when the list is done or empty.
 * Tapping a pending step dispatches on its key: the Google link flow, a notification permission
 * request, a tab switch, quick-note focus or the website. TeamSettings reads the signed-in user
 * from Auth.me. A team member sees whose team they belong to, and anyone else gets a row that
 * opens TeamSheet. TeamSheet loads TeamData when opened, creates invite links, shows a new link
 * once, lists members with their monthly cost and pending invites, and asks for confirmation
 * before removing a member.
 */
package be.pellerel.moun.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import be.pellerel.moun.AppState
import be.pellerel.moun.Auth
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.GoogleLink
import be.pellerel.moun.data.Onboarding
import be.pellerel.moun.data.Session
import be.pellerel.moun.data.TeamData
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Label content in the RowScope shape that TextButton's content slot takes; the member-removal
 * dialog below uses this one as its confirm label.
 */
private val removeDangerText: @Composable RowScope.() -> Unit =
    { Text("Retirer", color = Moun.danger) }

private val removeMutedText: @Composable RowScope.() -> Unit =
    { Text("Retirer", color = Moun.muted) }

private val removeFromTeamText: @Composable RowScope.() -> Unit =
    { Text("Retirer de l'équipe", color = Moun.danger) }

/**
 * Dismiss label of the member-removal dialog.
 */
private val cancelText: @Composable RowScope.() -> Unit =
    { Text("Annuler", color = Moun.muted) }

private val removalExplanation: @Composable () -> Unit = {
    Text(
        "Son compte et tout ce qu'il contient " +
            "restent à lui. Seules tes clés d'IA " +
            "cessent de fonctionner pour lui.",
    )
}


/**
 * Builds an ACTION_VIEW intent for the URL. runCatching discards a failing startActivity, such as
 * when no app can handle the URL, so a tap then does nothing instead of crashing.
 */
private fun openUrl(context: Context, url: String) =
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }

/**
 * Authorized GET, then decodes into the shared state. Any failure in the request or the decoding
 * is dropped and the state keeps its previous value, so the card stays hidden if the first load
 * never succeeds.
 */
internal suspend fun loadOnboardingCard(onboarding: MutableState<Onboarding?>) {
    runCatching {
        val raw = Api.raw(Api.authorized("api/m/onboarding", emptyMap()).get().build())
        onboarding.value = Api.json.decodeFromString(Onboarding.serializer(), raw)
    }
}

/**
 * Les premiers pas, tels que le serveur les décrit. La carte s'efface une fois
 * tout coché.
 */
@Composable
fun OnboardingCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a load succeeds; while null the card draws nothing (see the early return below).
    val onboarding = remember { mutableStateOf<Onboarding?>(null) }
    // La case en cours de traitement.
    val busy = remember { mutableStateOf<String?>(null) }
    // Message of the last failed step action. Every tap clears it at the start of act, so an old
    // error never outlives the next attempt.
    val failure = remember { mutableStateOf<String?>(null) }

    // Recharger à chaque retour sur l'écran, pour que les cases se cochent d'elles-mêmes.
    LifecycleResumeEffect(Unit) {
        // The coroutine lives in the composition scope, so there is nothing to undo on pause;
        // the pause-or-dispose result LifecycleResumeEffect requires does nothing.
        scope.launch { onboardingCardInitialLoad(onboarding) }
        OnboardingCardLifecycleEffect(this)
    }

    // Après la réponse à la demande d'autorisation des notifications.
    val askNotifications = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // This runs whether the permission was granted or refused. A failing Reminders.sync must
        // not stop the reload.
        scope.launch { onboardingCardAskNotifications(context, onboarding) }
    }

    // Dispatches on the server-given step key; any key not matched below falls through to the
    // website's welcome page.
    fun act(step: Onboarding.Step) {
        failure.value = null
        when (step.key) {
            // Ouvre le lien de connexion Google renvoyé par le serveur.
            "google" -> scope.launch {
                busy.value = step.key
                try {
                    // POST with an empty body whose reply must decode as GoogleLink. A network or
                    // decoding error lands in the catch, and its message is shown under the steps;
                    // a null message shows nothing.
                    val raw = Api.sendRaw("api/m/google", "POST", emptyMap())
                    val link = Api.json.decodeFromString(GoogleLink.serializer(), raw)
                    openUrl(context, link.url)
                } catch (e: Exception) {
                    failure.value = e.message
                }
                busy.value = null
            }
            // Les rappels passent par les notifications.
            "app" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                scope.launch { onboardingCardAskNotifications(context, onboarding) }
            }
            "areas" -> AppState.tab.value = AppState.Tab.Settings
            // Ouvre la saisie rapide d'une note.
            "first" -> AppState.focusQuickNote.value = true
            // Le reste s'ouvre sur le site.
            else -> openUrl(context, Session.server + "/bienvenue")
        }
    }

    // The effect and the permission launcher are registered above these returns, so loading still
    // happens while the card is hidden. If a return came first, the resume reload would never run
    // and the card could never appear.
    val current = onboarding.value ?: return
    if (current.done || current.steps.isEmpty()) return

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Counts checked steps against all steps, e.g. two done out of five reads "2 sur 5".
        SectionTitle("Pour bien démarrer · ${current.steps.count { it.done }} sur ${current.steps.size}")
        Column(
            Modifier.fillMaxWidth().panel(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            current.steps.forEach { step ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !step.done) { act(step) },
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    when {
                        // Only the step whose key matches busy shows a spinner; every other step
                        // keeps its check or empty-circle icon.
                        busy.value == step.key -> CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = Moun.accent,
                            strokeWidth = 2.dp,
                        )
                        else -> Icon(
                            if (step.done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (step.done) Moun.accent else Moun.muted,
                        )
                    }
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            step.title,
                            color = if (step.done) Moun.muted else Moun.ink,
                            fontWeight = FontWeight.Medium,
                        )
                        // The detail line is shown only for pending steps.
                        if (!step.done) {
                            Text(step.detail, fontSize = 13.sp, color = Moun.muted)
                        }
                    }
                }
            }
            // The failure message sits under the whole list rather than under the step that
            // failed.
            failure.value?.let { Text(it, fontSize = 13.sp, color = Moun.warn) }
        }
    }
}

/** Un coût en dollars, au format français. */
private fun usd(cost: Double) = "%.2f $".format(Locale.FRANCE, cost)

/**
 * Same GET-and-decode pattern as the onboarding load, but a failure message goes to error. team
 * keeps its previous value, so on a failed first load the sheet keeps its spinner.
 */
internal suspend fun loadTeamOnce(team: MutableState<TeamData?>, error: MutableState<String?>) {
    runCatching {
        val raw = Api.raw(Api.authorized("api/m/team", emptyMap()).get().build())
        team.value = Api.json.decodeFromString(TeamData.serializer(), raw)
    }
        .onFailure { error.value = it.message }
}

/** Réglage de l'équipe : de qui on fait partie, ou l'accès à sa gestion. */
@Composable
fun TeamSettings() {
    // A null user means nothing is drawn. open is remembered before that return, so the state slot
    // exists whether or not the user is known yet.
    val meState = Auth.me.collectAsState()
    val open = remember { mutableStateOf(false) }
    val me = meState.value ?: return

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Équipe")
        // Members get a read-only panel with no way into TeamSheet; the owner's name falls back to
        // an ellipsis when it is null.
        if (me.teamMember) {
            Column(
                Modifier.fillMaxWidth().panel(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Équipe de ${me.teamOwnerName ?: "…"}", color = Moun.ink, fontWeight = FontWeight.Medium)
                Text(
                    "Ton Giny utilise ses clés d'IA ; ta mémoire, tes conversations et tes enregistrements " +
                        "restent à toi seul : personne d'autre ne peut les voir.",
                    fontSize = 13.sp,
                    color = Moun.muted,
                )
            }
        } else {
            Row(
                Modifier.fillMaxWidth().clickable { open.value = true }.panel(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Gérer mon équipe", color = Moun.ink)
                    Text(
                        "Inviter par lien, voir les membres et ce qu'ils coûtent",
                        fontSize = 13.sp,
                        color = Moun.muted,
                    )
                }
                Text("Ouvrir", color = Moun.accent)
            }
        }
    }

    // Closing removes TeamSheet from the composition and discards all its remembered state, so
    // reopening loads the team again and any earlier fresh link is gone.
    if (open.value) TeamSheet(onClose = { open.value = false })
}

/**
 * Owner-side team management in a modal sheet, with invite creation, the one-time link display,
 * the member and invite lists, and a removal dialog that all share the state declared below.
 */
@Composable
private fun TeamSheet(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Skipping the partial state opens the sheet fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Null until the first successful load; the lists are replaced by a spinner meanwhile.
    val team = remember { mutableStateOf<TeamData?>(null) }
    val label = remember { mutableStateOf("") }
    // Le lien tout juste créé : il n'est montré qu'une fois.
    val freshLink = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // Switches the copy button's label to "Copié" once the link is on the clipboard.
    val copied = remember { mutableStateOf(false) }
    // Shared by loading, invite creation, revocation and removal; shown at the bottom of the
    // sheet.
    val error = remember { mutableStateOf<String?>(null) }
    // Member awaiting confirmation; a non-null value shows the removal dialog.
    val removing = remember { mutableStateOf<TeamData.Member?>(null) }

    // Keyed on Unit, so it runs once each time the sheet enters the composition.
    LaunchedEffect(Unit) {
        loadTeamOnce(team, error)
    }

    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = Color(0xFF12161D),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                // Ne pas se faire recouvrir par la barre système.
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Équipe", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Moun.ink)
            Text(
                "Invite des personnes par lien. Chacune a son propre Giny, dans l'app et sur le web, " +
                    "avec tes clés d'IA. Tu vois qui en fait partie et ce que chacun coûte, jamais ce " +
                    "qu'ils y mettent.",
                fontSize = 14.sp,
                color = Moun.muted,
            )

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionTitle("Inviter")
                Field(
                    label.value,
                    { label.value = it },
                    "Pour qui (facultatif)",
                    Modifier.fillMaxWidth(),
                )
                Text(
                    "Le lien est valable 14 jours et une seule fois.",
                    fontSize = 12.5.sp,
                    color = Moun.muted,
                )
                PrimaryButton(
                    text = if (creating.value) "Création…" else "Créer un lien",
                    onClick = {
                        creating.value = true
                        error.value = null
                        // The label is trimmed, so a blank field is sent as an empty string.
                        // On success the new link replaces any earlier one, the
                        // "Copié" state is reset, and the field is cleared.
                        // Reloads so the new invite appears under pending links.
                        // creating is reset only after this reload, so the button
                        // stays disabled until the list is up to date.
                        // Runs after both success and failure, re-enabling the button.
                        scope.launch { teamSheetCreateInvite(label, freshLink, copied, team, error, creating) }
                    },
                    enabled = !creating.value,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Shown only while freshLink holds a link. The pending-invites list shows labels
                // and expiry only, never the link, and the remembered value is lost when the sheet
                // closes.
                freshLink.value?.let { link ->
                    Text(
                        link,
                        Modifier
                            .fillMaxWidth()
                            .background(Color(0x0AFFFFFF), RoundedCornerShape(10.dp))
                            .padding(12.dp),
                        fontSize = 12.5.sp,
                        color = Moun.ink,
                        fontFamily = FontFamily.Monospace,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Sends the link as plain text through the system chooser; a failure to
                        // start the chooser is ignored.
                        GhostButton(
                            "Partager",
                            icon = Icons.Outlined.Share,
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, "Rejoins mon équipe sur Giny")
                                    .putExtra(Intent.EXTRA_TEXT, link)
                                runCatching {
                                    context.startActivity(Intent.createChooser(send, "Partager le lien"))
                                }
                            },
                        )
                        // Puts the link on the clipboard as plain text under its own clip label,
                        // then marks it copied.
                        GhostButton(
                            if (copied.value) "Copié" else "Copier",
                            icon = Icons.Outlined.ContentCopy,
                            onClick = {
                                val clipboard = context.getSystemService(ClipboardManager::class.java)!!
                                clipboard.setPrimaryClip(ClipData.newPlainText("Invitation Giny", link))
                                copied.value = true
                            },
                        )
                    }
                    Text(
                        "Il ne sera plus affiché ensuite.",
                        fontSize = 12.5.sp,
                        color = Moun.muted,
                    )
                }
            }

            val data = team.value
            // Stays a spinner if the load failed, with the reason in the error text at the bottom.
            if (data == null) {
                CircularProgressIndicator(Modifier.size(24.dp), color = Moun.accent, strokeWidth = 2.dp)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The count appears in the title only when there is at least one member.
                    SectionTitle(if (data.members.isEmpty()) "Membres" else "Membres (${data.members.size})")
                    Column(
                        Modifier.fillMaxWidth().panel(),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        if (data.members.isEmpty()) {
                            Text("Personne pour l'instant. Envoie un lien.", fontSize = 14.sp, color = Moun.muted)
                        }
                        data.members.forEach { member ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(member.name, color = Moun.ink)
                                    // When iso gives null for the last-seen value, the member is
                                    // shown as never having connected.
                                    val seen = iso(member.lastSeen)
                                        ?.let { "vu ${Format.day(it)}" } ?: "jamais connecté"
                                    Text(
                                        "${member.email} · $seen · ${usd(member.monthCostUsd)} ce mois-ci",
                                        fontSize = 12.5.sp,
                                        color = Moun.muted,
                                    )
                                }
                                // Only stages the member; nothing is removed until the dialog is
                                // confirmed.
                                TextButton(onClick = { removing.value = member }) {
                                    Text("Retirer", color = Moun.danger)
                                }
                            }
                        }
                        if (data.members.isNotEmpty()) {
                            // Sum of every member's cost this month, e.g. 1.20 and 3.05 give "4,25
                            // $".
                            val total = data.members.sumOf { it.monthCostUsd }
                            Text(
                                "Ce mois-ci : ${usd(total)} sur tes clés pour toute l'équipe.",
                                fontSize = 12.5.sp,
                                color = Moun.muted,
                            )
                        }
                    }
                }

                // The whole pending section is omitted when there are no open invites.
                if (data.invites.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        SectionTitle("Liens en attente")
                        Column(
                            Modifier.fillMaxWidth().panel(),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Le lien lui-même ne se montre qu'une fois.
                            data.invites.forEach { invite ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(
                                        Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(2.dp),
                                    ) {
                                        // An invite created with an empty label shows a generic
                                        // name.
                                        Text(invite.label ?: "Lien sans nom", color = Moun.ink)
                                        // The expiry line is left out when iso cannot produce a
                                        // date.
                                        iso(invite.expiresAt)?.let {
                                            Text(
                                                "Valable jusqu'au ${Format.short(it)}",
                                                fontSize = 12.5.sp,
                                                color = Moun.muted,
                                            )
                                        }
                                    }
                                    // The team is reloaded after the invite is revoked.
                                    TextButton(onClick = {
                                        scope.launch { teamSheetDeleteInvite(invite, team, error) }
                                    }) {
                                        Text("Révoquer", color = Moun.danger)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            error.value?.let { Text(it, fontSize = 13.sp, color = Moun.danger) }
        }
    }

    // The dialog sits outside the sheet's content. Confirming clears removing before launching the
    // request, so the dialog closes at once; cancelling or dismissing only clears it.
    removing.value?.let { member ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("Retirer ${member.name} de l'équipe ?") },
            text = {
                Text(
                    "Son Giny perd tout de suite l'accès à tes clés d'IA. Ses mémoires, ses " +
                        "conversations et ses enregistrements restent dans son compte.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    removing.value = null
                    scope.launch { teamSheetDeleteMember(member, team, error) }
                }, content = removeDangerText)
            },
            dismissButton = {
                TextButton(onClick = { removing.value = null }, content = cancelText)
            },
        )
    }
}
