package be.pellerel.moun

import be.pellerel.moun.data.Session
import be.pellerel.moun.recording.RecordKind
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * État de navigation partagé, au niveau processus.
 */
object AppState {
    enum class Tab { Home, Agenda, Assistant, Recordings, Settings }

    val tab = MutableStateFlow(Tab.Home)

    // Enregistrement ouvert dans l'écran Mémos.
    val openRecording = MutableStateFlow<Int?>(null)

    // Overlay « Nouvel enregistrement ». `recordKind` : préréglage, retenu
    // d'un lancement à l'autre. `autoStart` : enregistrer aussitôt affiché.
    val showRecorder = MutableStateFlow(false)
    /**
     * Restores the last preset saved by startRecording under "lastKind". Falls back to Meeting
     * when nothing is stored or the stored value is not recognised by RecordKind.of.
     */
    val recordKind = MutableStateFlow(RecordKind.of(Session.prefsStore.getString("lastKind", null)) ?: RecordKind.Meeting)
    val autoStart = MutableStateFlow(false)
    // Réunion planifiée à ouvrir sur la page Agenda (détail RDV).
    val eventToOpen = MutableStateFlow<Int?>(null)
    // Demande de focus sur la saisie des notes rapides.
    val focusQuickNote = MutableStateFlow(false)

    fun startRecording(kind: RecordKind, immediately: Boolean) {
        recordKind.value = kind
        // Stored as kind.raw so the next launch can restore it through RecordKind.of. Key and
        // format must match the read above.
        Session.prefsStore.edit().putString("lastKind", kind.raw).apply()
        autoStart.value = immediately
        showRecorder.value = true
    }

    // Ouvre un enregistrement dans l'écran Mémos — éventuellement à un horodatage précis (en secondes).
    val openAt = MutableStateFlow<Double?>(null)
    fun open(recording: Int, atS: Double? = null) {
        showInbox.value = false            // ferme la boîte de réception si elle est ouverte
        showRecorder.value = false         // ferme la fiche d'enregistrement si elle est ouverte
        // openAt is set before openRecording changes. A view reacting to the new recording can
        // then already read the timestamp, or null to open at the start.
        openAt.value = atS
        tab.value = Tab.Recordings
        openRecording.value = recording
    }

    // Boîte de réception et écran de revue, affichés par-dessus les onglets.
    val showInbox = MutableStateFlow(false)
    val showReview = MutableStateFlow(false)
    // Compteur incrémenté à chaque évènement qui rend les listes de tâches caduques : les vues qui l'observent se rechargent quand il change.
    val tasksChanged = MutableStateFlow(0)
    fun tasksDidChange() { tasksChanged.value = tasksChanged.value + 1 }
    // Filtre à appliquer au prochain affichage des tâches. `openTasks` bascule sur l'onglet Agenda.
    val tasksFilter = MutableStateFlow<String?>(null)
    fun openTasks(filter: String) {
        showInbox.value = false
        tasksFilter.value = filter
        tab.value = Tab.Agenda
    }
    // Ouvre une réunion planifiée dans l'Agenda ; force l'onglet Agenda pour qu'il capte la demande même depuis un autre onglet.
    fun openEvent(id: Int) {
        showRecorder.value = false
        tab.value = Tab.Agenda
        eventToOpen.value = id
    }
}
