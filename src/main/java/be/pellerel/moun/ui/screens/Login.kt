/*
 * Draws the sign-in screen as one scrollable, centred column: an illustration, the wordmark and
 * tagline, e-mail and password fields, an error line and a sign-in button. Typed values live in
 * local saveable state. The busy flag and the error message are read from Auth's flows, so the
 * screen follows each sign-in attempt as it runs. The button starts Auth.signIn with the typed
 * values and the server value on a coroutine scope tied to this composable. A server field that
 * can change that value appears only when SHOW_SERVER_PICKER and the local toggle are both on.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.Auth
import be.pellerel.moun.R
import be.pellerel.moun.data.Session
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.MounMind
import be.pellerel.moun.ui.components.PrimaryButton
import be.pellerel.moun.ui.theme.Moun
import be.pellerel.moun.ui.theme.cormorant
import kotlinx.coroutines.launch

// Switch for the development server picker; while false its UI is compiled out.
private const val SHOW_SERVER_PICKER = false

@Composable
fun LoginScreen() {
    // rememberSaveable keeps the typed text across configuration changes such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Seeded from Session.server only on first composition; later changes to Session.server do not
    // reach this field.
    var server by rememberSaveable { mutableStateOf(Session.server) }
    // Plain remember, so an open server field closes again after a configuration change.
    var showServer by remember { mutableStateOf(false) }
    // collectAsState recomposes the screen on every new value, which updates the button label, its
    // enabled state and the error text.
    val loading by Auth.loading.collectAsState()
    val error by Auth.error.collectAsState()
    // The scope is cancelled when LoginScreen leaves the composition, and that cancels any signIn
    // coroutine still running from it.
    val scope = rememberCoroutineScope()

    // statusBarsPadding and imePadding come before verticalScroll, so the scroll viewport shrinks
    // above the keyboard and the button can still be scrolled into view.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MounMind(Modifier.padding(top = 30.dp).size(260.dp, 240.dp))

        // Wordmark
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.wordmark),
                contentDescription = "Giny",
                modifier = Modifier.width(170.dp),
            )
            Text("LE GÉNIE DANS LA POCHE", color = Moun.muted, fontSize = 11.sp, letterSpacing = 3.sp)
            Text(
                "Tu parles. Giny s'occupe du reste.",
                modifier = Modifier.padding(top = 10.dp),
                color = Moun.sand,
                fontSize = 22.sp,
                fontFamily = cormorant,
                textAlign = TextAlign.Center,
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Field(
                value = email, onChange = { email = it }, label = "E-mail",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
            )
            Field(
                value = password, onChange = { password = it }, label = "Mot de passe",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                secure = true,
            )
            // Both conditions must hold; with the switch false, showServer has no effect.
            if (SHOW_SERVER_PICKER && showServer) {
                Field(value = server, onChange = { server = it }, label = "https://dev.example")
            }
        }

        // Shown only while Auth.error holds a non-null message, displayed as received.
        error?.let {
            Text(
                it,
                color = Moun.danger,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Enabled only when idle and both fields are filled. The e-mail must contain a non-blank
        // character, while any password character counts, so "   " disables the e-mail check but
        // passes the password check. Values go to signIn untrimmed. Disabling the button during
        // loading stops a second launch while one is in flight.
        PrimaryButton(
            text = if (loading) "Connexion…" else "Se connecter",
            onClick = { scope.launch { Auth.signIn(email, password, server) } },
            enabled = !loading && email.isNotBlank() && password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        )

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The toggle that shows or hides the server field exists only behind the same switch;
            // its label flips with showServer.
            if (SHOW_SERVER_PICKER) {
                TextButton(onClick = { showServer = !showServer }) {
                    Text(
                        if (showServer) "Masquer le serveur" else "Serveur de développement",
                        color = Moun.muted,
                        fontSize = 13.sp,
                    )
                }
            }
            // Informational text only; no action is attached to it.
            Text(
                "Pas encore de compte ? Il s'ouvre sur invitation.",
                color = Moun.muted,
                fontSize = 12.5.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 24.dp),
            )
        }
    }
}
