/*
 * Holds fixed Compose content for an inbox screen: section labels, dialog button texts, a
 * back-arrow icon, an empty-list item and a loading item. Each is a val created once with the
 * object, so every caller gets the same lambda instance. The only outside values read are Moun
 * theme colours and standard icons. The receiver type shows where each one fits: RowScope lambdas
 * go into row slots such as dialog buttons, and LazyItemScope lambdas are lazy-list items.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.theme.Moun

/** Slots composable (non capturants) extraits de Inbox.kt. */
internal object ComposableSingletonsInbox {
    internal val mineLabel: @Composable () -> Unit = { Text("Moi, à faire") }
    internal val dateCancelText: @Composable RowScope.() -> Unit = { Text("Annuler", color = Moun.muted) }
    /**
     * Same content as dateCancelText, but a separate val, so editing one leaves the other
     * unchanged.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = { Text("Annuler", color = Moun.muted) }
    internal val noDateText: @Composable RowScope.() -> Unit = { Text("Sans date", color = Moun.muted) }
    internal val okText: @Composable RowScope.() -> Unit = { Text("OK", color = Moun.accent) }
    internal val promisedLabel: @Composable () -> Unit = { Text("Promesse à…") }
    internal val waitingLabel: @Composable () -> Unit = { Text("En attente de…") }
    /**
     * "Fermer" is the icon's content description, read by accessibility services.
     */
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Fermer", tint = Moun.ink) }
    /**
     * Shown as a single list item when the inbox has nothing to sort.
     */
    internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            Icons.Outlined.Inbox, "Rien à trier",
            "Les actions tirées de tes prochaines réunions arriveront ici : tu acceptes ou tu écartes.",
        )
    }
    /**
     * Same content as okText; the two vals are independent.
     */
    internal val dateOkText: @Composable RowScope.() -> Unit = { Text("OK", color = Moun.accent) }
    /**
     * The Box fills the item width and adds 60dp top padding, so the spinner sits centred
     * horizontally below the top.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Moun.accent)
        }
    }
}
