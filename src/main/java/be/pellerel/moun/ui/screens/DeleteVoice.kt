/*
 * Asks the server to delete one voice, addressed by its id, then decodes the reply as Ok.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Ok

/**
 * runCatching catches and discards any send or decoding failure, so callers cannot tell whether
 * deletion succeeded.
 */
suspend fun deleteVoice(voice: Voice) { runCatching { Api.json.decodeFromString(Ok.serializer(), Api.sendRaw("api/m/voices/${voice.id}", "DELETE", emptyMap())) } }
