/*
 * Posts a turn's content, converted to plain text, to the notes endpoint and reports the outcome
 * in a short Toast.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import android.widget.Toast

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Turn

/** Save an assistant reply to the memory list (api/m/notes). */
internal suspend fun saveToMemory(t: Turn, ctx: Context) {
    // Failures are caught here and become the Toast text instead of propagating.
    val msg = try {
        Api.sendRaw(
            path = "api/m/notes",
            body = mapOf("text" to plainText(t.content)),
        )
        "Gard\u00e9 en m\u00e9moire"
    } catch (e: Exception) {
        // Used when the exception carries no message.
        e.message ?: "Impossible de garder ce message."
    }
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
