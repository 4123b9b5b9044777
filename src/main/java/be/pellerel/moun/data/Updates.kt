package be.pellerel.moun.data

import be.pellerel.moun.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request

/** Mises à jour in-app : interroger la dernière release publiée sous `<serveur>/android/`,
 *  et si son versionCode dépasse celui du build installé (22), la proposer.
 *  Contrôle toutes les 6 h (version en cache entre-temps).
 */
object Updates {
    /** Release proposée (null = à jour). */
    val available = MutableStateFlow<Release?>(null)

    /**
     * 6 h is 6 × 60 × 60 × 1000 = 21,600,000 ms between network checks.
     */
    private const val EVERY_MS = 6L * 60 * 60 * 1000

    /** URL de l'APK publié sur le serveur. */
    val apkUrl: String get() = "${Session.server}/android/moun.apk"

    /** Vérifie la dernière release sur le serveur. Silencieux si hors-ligne, throttlé à
     *  6 h (lecture depuis le cache : pas de requête réseau), `force` pour ignorer ce délai. */
    suspend fun check(force: Boolean = false) {
        val prefs = Session.prefsStore
        val at = prefs.getLong("updates.checkedAt", 0)
        // Within the delay, only the cached release is reused. If it is missing or fails to
        // decode, `available` keeps its current value.
        if (!force && System.currentTimeMillis() - at < EVERY_MS) {
            prefs.getString("updates.release", null)?.let { raw ->
                runCatching { Api.json.decodeFromString<Release>(raw) }.getOrNull()
                    ?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }?.let { available.value = it }
            }
            return
        }
        val release = withContext(Dispatchers.IO) {
            runCatching {
                Api.client.newCall(Request.Builder().url("${Session.server}/android/latest.json").build())
                    .execute().use { r ->
                        if (!r.isSuccessful) null
                        else Api.json.decodeFromString<Release>(r.body!!.string())
                    }
            }.getOrNull()
        }
        // La release n'est mise en cache que si elle a pu être obtenue.
        prefs.edit().putLong("updates.checkedAt", System.currentTimeMillis()).apply()
        // A failed fetch leaves the previously cached release in place, but `checkedAt` was
        // already updated, so the next network attempt waits another 6 h.
        release?.let { prefs.edit().putString("updates.release", Api.json.encodeToString(it)).apply() }
        // A failed fetch sets `available` to null, even if an earlier check had offered a release.
        available.value = release?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
}
