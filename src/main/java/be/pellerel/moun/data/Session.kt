/*
 * Holds app-wide session state in two SharedPreferences files: plain prefs for the server and AI
 * consent, and an encrypted file for the token. init must run before any other member because both
 * stores are lateinit. init also loads the token and consent into StateFlows, and each setter then
 * writes storage and updates its flow.
 */
package be.pellerel.moun.data

import android.content.Context
import android.content.SharedPreferences
import be.pellerel.moun.BuildConfig

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Session {
    private lateinit var prefs: SharedPreferences
    private lateinit var secure: SharedPreferences
    /**
     * Mirrors the stored token so collectors see changes; null means no token.
     */
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token

    // Server set by setServer and kept in prefs; BuildConfig.DEFAULT_SERVER until one is stored.
    val server: String get() = prefs.getString("server", null) ?: BuildConfig.DEFAULT_SERVER
    fun setServer(value: String) { prefs.edit().putString("server", value).apply() }

    // Whether the user has opted in to AI features.
    private val _aiConsent = MutableStateFlow(false)
    val aiConsent: StateFlow<Boolean> = _aiConsent
    /**
     * Raw plain prefs, used by extension properties such as askedNotifications.
     */
    val prefsStore: SharedPreferences get() = prefs
    /**
     * apply writes in the background, and the flow updates at once.
     */
    fun setAiConsent(value: Boolean) {
        prefs.edit().putBoolean("aiConsent", value).apply()
        _aiConsent.value = value
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("moun", Context.MODE_PRIVATE)
        // If building the encrypted store throws, a separate unencrypted file holds the token
        // instead.
        secure = try {
            val master = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, "moun.secure", master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // Keystore glitch: fall back to plain prefs rather than crash.
            context.getSharedPreferences("moun.secure.fallback", Context.MODE_PRIVATE)
        }
        // Before init runs, these flows still hold null and false.
        _token.value = secure.getString("token", null)
        _aiConsent.value = prefs.getBoolean("aiConsent", false)
    }
    /**
     * Passing null removes the key, so the next init reads back null.
     */
    fun setToken(value: String?) {
        val e = secure.edit()
        if (value == null) e.remove("token") else e.putString("token", value)
        e.apply()
        _token.value = value
    }
}
