/*
 * Shows the list of AI providers the server sends and lets the user accept or refuse it, as a full
 * screen or as a bottom sheet. AiConsentScreen and AiDataSheet each fetch the AiDisclosure from
 * the same endpoint in a LaunchedEffect and hold it in their own state: null while loading, or
 * null together with an error message when the request fails. Both hand the loaded disclosure to
 * AiProviderList for the shared layout. Accepting, revoking and signing out go to suspend helpers
 * launched in the composable's scope, which receive the error and busy states as MutableState
 * objects so they can write them.
 */
package be.pellerel.moun.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.R
import be.pellerel.moun.data.AiDisclosure
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.components.Dot
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

// Écran plein de consentement à l'IA. La liste des fournisseurs est lue à l'API,
// et peut être rechargée en cas d'erreur.
@Composable
fun AiConsentScreen() {
    // Coroutines launched from the buttons are cancelled when this screen leaves the composition.
    val scope = rememberCoroutineScope()
    var consent by remember { mutableStateOf<AiDisclosure?>(null) }
    // Kept as MutableState objects as well as delegated vars, because the suspend helpers take the
    // state itself and must be able to write to it.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val acceptingState = remember { mutableStateOf(false) }
    var accepting by acceptingState
    // A counter whose only job is to restart the load effect: each tap on "Réessayer" changes its
    // value, and that relaunches the LaunchedEffect keyed on it.
    var retry by remember { mutableStateOf(0) }

    // The error is cleared before the request, so the retry branch falls back to the spinner while
    // the new attempt runs.
    LaunchedEffect(retry) {
        error = null
        try {
            val req = Api.authorized("api/m/ai-consent", emptyMap()).get().build()
            consent = Api.json.decodeFromString(AiDisclosure.serializer(), Api.raw(req))
        } catch (e: ApiError) {
            // An ApiError with code 0 is treated as no connection and gets the generic message;
            // any other code shows the server's own message.
            error = if (e.code != 0) e.message else "Serveur injoignable. Vérifie ta connexion."
        } catch (_: Exception) { error = "Serveur injoignable. Vérifie ta connexion." }
    }

    Box(
        Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 560 dp and centred by the parent Box, so on a wide screen the column
        // stays readable; status and navigation bar insets are applied before scrolling.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // A null contentDescription marks the logo as decorative, so screen readers skip it.
            Image(
                painter = painterResource(R.drawable.mark),
                contentDescription = null,
                modifier = Modifier.size(44.dp),
            )
            Text("Tes données et l'IA", color = Moun.ink, fontSize = 26.sp, fontWeight = FontWeight.Medium)
            Text(
                "Pour comprendre ce que tu lui confies et te répondre, Giny envoie une partie " +
                    "de tes données aux fournisseurs d'IA ci-dessous. Rien ne part avant ton " +
                    "accord. Tu retrouves cette liste dans Réglages > Données et IA.",
                color = Moun.muted, fontSize = 15.sp,
            )

            // The let block ends with a Text, which returns Unit and not null, so the run branch
            // below is reached only when consent is still null.
            consent?.let { c ->
                AiProviderList(c)

                // While the list is shown, an error here comes from a failed accept, since a load
                // error leaves consent null.
                error?.let { Text(it, color = Moun.danger, fontSize = 14.sp) }

                // The label and the enabled flag both follow accepting, whose state is passed to
                // aiConsentAccept; a tap while it is true does nothing.
                PrimaryButton(if (accepting) "Un instant…" else "J'accepte", enabled = !accepting, onClick = {
                    scope.launch {
                        // Records the consent on the server, then in Session, which opens the
                        // app; a failure shows its message and enables the button again.
                        aiConsentAccept(acceptingState, errorState)
                        // acceptAll runs only when the accept call returned without setting an
                        // error, and any exception it throws is dropped without a message.
                        if (errorState.value == null) try { LegalLinks.acceptAll() } catch (_: Exception) {}
                    }
                }, modifier = Modifier.fillMaxWidth())

                // Refusing is always available next to the accept button and goes through the same
                // sign-out helper as the error branch.
                TextButton(
                    onClick = { scope.launch { signOutFromConsent() } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) { Text("Je n'accepte pas et me déconnecte", color = Moun.muted, fontSize = 14.sp) }

                Text(
                    "Sans cet accord, Giny ne peut pas fonctionner : il ne lit tes notes et ne " +
                        "répond qu'avec ces services.",
                    color = Moun.muted, fontSize = 12.5.sp,
                )
            } ?: run {
                // Not loaded yet: an error shows retry and sign-out so the user is never stuck,
                // otherwise a spinner shows.
                if (error != null) {
                    // error is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check; the elvis supplies a non-null String.
                    Text(error ?: "", color = Moun.danger, fontSize = 14.sp)
                    GhostButton("Réessayer", onClick = { retry++ })
                    TextButton(onClick = { scope.launch { signOutFromConsent() } }) {
                        Text("Se déconnecter", color = Moun.muted, fontSize = 13.sp)
                    }
                } else {
                    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Moun.accent)
                    }
                }
            }
        }
    }
}

// Fiche « Données et IA » : lit la liste à l'API, montre la date du consentement
// et propose de le retirer.
@Composable
fun AiDataSheet(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var consent by remember { mutableStateOf<AiDisclosure?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var confirmRevoke by remember { mutableStateOf(false) }

    // Keyed on Unit, so it loads once each time the sheet enters the composition; unlike the
    // consent screen there is no retry and the error is not cleared first.
    LaunchedEffect(Unit) {
        try {
            val req = Api.authorized("api/m/ai-consent", emptyMap()).get().build()
            consent = Api.json.decodeFromString(AiDisclosure.serializer(), Api.raw(req))
        } catch (e: ApiError) {
            error = if (e.code != 0) e.message else "Serveur injoignable."
        } catch (_: Exception) { error = "Serveur injoignable." }
    }

    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing only calls onClose, so the sheet goes away only if the caller stops composing it.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = Color(0xFF12161D)) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text("Données et IA", color = Moun.ink, fontSize = 18.sp, fontWeight = FontWeight.Medium)

            // As on the consent screen, the let block returns Unit, so the run branch below
            // handles only the case where consent is null.
            consent?.let { c ->
                iso(c.consentedAt)?.let { date ->
                    val fmt = DateTimeFormatter.ofPattern("d MMMM yyyy", Format.fr)
                    Text(
                        "Tu l'as accepté le ${date.atZone(ZoneId.systemDefault()).format(fmt)}.",
                        color = Moun.muted, fontSize = 14.sp,
                    )
                }

                AiProviderList(c)

                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionTitle("Retirer ton accord")
                    Text(
                        "Giny s'arrête sur tes appareils et te redemande ton accord à la " +
                            "prochaine ouverture. Pour effacer ce qu'il garde, supprime ton " +
                            "compte en bas des Réglages.",
                        color = Moun.muted, fontSize = 13.sp,
                    )
                    // This holds either a load error or a revoke error set by aiDataSheetRevoke,
                    // whichever came last.
                    error?.let { Text(it, color = Moun.danger, fontSize = 14.sp) }
                    // This only opens the confirmation dialog; nothing is sent until the user
                    // confirms there.
                    GhostButton(
                        "Retirer mon accord",
                        onClick = { confirmRevoke = true },
                        color = Moun.danger,
                    )
                }
            } ?: run {
                if (error != null) {
                    Text(error ?: "", color = Moun.danger, fontSize = 14.sp)
                } else {
                    Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Moun.accent)
                    }
                }
            }
        }
    }

    // The dialog is composed outside the sheet, so it appears on top of it while confirmRevoke is
    // true.
    if (confirmRevoke) {
        AlertDialog(
            onDismissRequest = { confirmRevoke = false },
            title = { Text("Retirer ton accord ?") },
            text = {
                Text("Giny ne pourra plus répondre. Tu pourras le réactiver à la prochaine ouverture, " +
                    "ou supprimer ton compte pour tout effacer.")
            },
            confirmButton = {
                TextButton(onClick = { confirmRevoke = false; scope.launch { aiDataSheetRevoke(errorState) } }) {
                    Text("Retirer", color = Moun.danger, fontSize = 14.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRevoke = false }) {
                    Text("Pas maintenant", color = Moun.muted, fontSize = 14.sp)
                }
            },
        )
    }
}

// Bloc réutilisé par l'écran et la fiche : les fournisseurs, ce qu'ils reçoivent, et le lien
// vers leur politique. Les valeurs viennent toujours du serveur, jamais d'une copie en dur.
@Composable
fun AiProviderList(disclosure: AiDisclosure) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // One panel per provider, in the order the server lists them.
        for (p in disclosure.providers) {
            Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    Text(p.name, color = Moun.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Text(p.company, color = Moun.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 1.dp))
                }
                Text(p.purpose, color = Moun.muted, fontSize = 14.sp)
                SectionTitle("Ce qui lui est envoyé", modifier = Modifier.padding(top = 6.dp))
                // One bullet row per string in p.data; the 8 dp top padding lines the 4 dp dot up
                // with the first line of text.
                for (s in p.data) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 8.dp)) { Dot(Moun.accent, 4) }
                    Text(s, color = Moun.ink, fontSize = 14.sp)
                }
            }
        }
        // The two server strings are joined with a single space into one paragraph.
        Text("${disclosure.terms} ${disclosure.neverSent}", color = Moun.muted, fontSize = 13.sp)
        // The link is hidden when the URL is blank; runCatching swallows the exception
        // startActivity throws when no app can open it, so the tap simply does nothing.
        if (disclosure.policyUrl.isNotBlank()) TextButton(
            contentPadding = PaddingValues(0.dp),
            onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(disclosure.policyUrl))) } },
        ) { Text("Voir la politique", color = Moun.accent2, fontSize = 14.sp) }
    }
}
