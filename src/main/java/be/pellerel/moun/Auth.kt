package be.pellerel.moun

import be.pellerel.moun.data.AiDisclosure
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.ApiError
import be.pellerel.moun.data.Me
import be.pellerel.moun.data.Session
import be.pellerel.moun.reminders.Reminders
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Session : connexion à l'API distante.
 */
object Auth {
    val me = MutableStateFlow<Me?>(null)
    val error = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(false)

    suspend fun signIn(email: String, password: String, server: String) {
        loading.value = true
        error.value = null
        Session.setServer(server)
        try {
            val token = Api.signIn(email.trim().lowercase(), password)
            Session.setToken(token)
            loadMe()
            // Rappels : armés dès la connexion.
            Reminders.schedule(MounApp.instance)
        } catch (e: ApiError) {
            // A rejected login reads as wrong credentials. Any other API error shows its own
            // message unchanged.
            error.value = if (e.isUnauthorized) "E-mail ou mot de passe incorrect." else e.message
        } catch (e: Exception) {
            error.value = "Serveur injoignable : ${e.message}"
        }
        loading.value = false
    }

    suspend fun loadMe() {
        // A failed profile fetch is swallowed: `me` keeps its previous value and sign-in still
        // counts as successful.
        runCatching {
            me.value = Api.json.decodeFromString(Me.serializer(), Api.raw(Api.authorized("api/m/me").get().build()))
        }
        // Un refus enregistré côté compte l'emporte sur ce que garde encore cet appareil.
        me.value?.takeIf { it.aiConsent == false }?.let { Session.setAiConsent(false) }
    }

    // Enregistre le choix côté serveur, puis applique localement la réponse.
    suspend fun setAiConsent(given: Boolean): AiDisclosure {
        val method = if (given) "POST" else "DELETE"
        val disclosure = Api.json.decodeFromString(AiDisclosure.serializer(), Api.sendRaw("api/m/ai-consent", method))
        // Local consent follows the server's answer, not `given`. If the request throws, nothing
        // changes locally.
        Session.setAiConsent(disclosure.consented)
        return disclosure
    }

    suspend fun signOut() {
        Reminders.clear(MounApp.instance)
        Api.signOut()
        Session.setToken(null)
        Session.setAiConsent(false)
        me.value = null
    }

    /// Suppression définitive du compte côté serveur.
    /// Lève ApiError en cas d'échec — l'appelant l'affiche tel quel.
    suspend fun deleteAccount() {
        // The server call comes first. If it throws, token, consent and reminders stay untouched.
        Api.sendRaw("api/m/me", "DELETE", mapOf("confirm" to "SUPPRIMER"))
        Reminders.clear(MounApp.instance)
        Session.setToken(null)
        Session.setAiConsent(false)
        me.value = null
    }

    /**
     * Appelé hors coroutine quand le jeton s'avère caduc : bascule simple
     * vers la connexion, sans requête.
     */
    fun expired() {
        // Repeat calls do nothing once signed out, so the expiry message is set only once.
        if (Session.token.value == null) return
        Session.setToken(null)
        Session.setAiConsent(false)
        me.value = null
        error.value = "Session expirée, reconnecte-toi."
    }
}
