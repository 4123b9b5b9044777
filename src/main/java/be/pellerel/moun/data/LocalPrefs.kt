package be.pellerel.moun.data

import android.content.SharedPreferences

/**
 * Locally-persisted copies of the preferences for auto-stop, the recording
 * prompt and the live transcript. A GET api/m/preferences refresh writes
 * through to here.
 */
object LocalPrefs {

    private val store: SharedPreferences get() = Session.prefsStore

    /**
     * Until a refresh has written them, these read as 30 minutes, prompt on and live transcript
     * on.
     */
    var autoStopMinutes: Int
        get() = store.getInt("prefs.autoStopMinutes", 30)
        /**
         * apply() writes to disk in the background, and later reads see the new value at once.
         */
        private set(v) = store.edit().putInt("prefs.autoStopMinutes", v).apply()

    var recordPrompt: Boolean
        get() = store.getBoolean("prefs.recordPrompt", true)
        private set(v) = store.edit().putBoolean("prefs.recordPrompt", v).apply()

    var liveTranscript: Boolean
        get() = store.getBoolean("prefs.liveTranscript", true)
        private set(v) = store.edit().putBoolean("prefs.liveTranscript", v).apply()

    /** Write a fetched snapshot through to local persistence. */
    fun remember(p: Preferences) {
        autoStopMinutes = p.autoStopMinutes
        recordPrompt = p.recordPrompt
        liveTranscript = p.liveTranscript
    }

    /**
     * GET api/m/preferences and persist it. Returns null, leaving the
     * persisted values untouched, when the request or decoding fails.
     */
    suspend fun refresh(): Preferences? {
        // A failure while authorizing, sending or decoding becomes null here.
        val current = runCatching {
            val request = Api.authorized("api/m/preferences", emptyMap()).get().build()
            val body = Api.raw(request)
            Api.json.decodeFromString(Preferences.serializer(), body)
        }.getOrNull()
        // Only a successfully decoded snapshot is written through.
        current?.let { remember(it) }
        return current
    }
}
