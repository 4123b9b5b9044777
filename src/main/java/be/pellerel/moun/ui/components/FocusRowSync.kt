/*
 * Sends a PATCH marking the focus item done, waits 600 ms, then reloads.
 */
package be.pellerel.moun.ui.components

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.FocusItem
import be.pellerel.moun.data.Ok

internal suspend fun focusRowSync(

    reload: suspend () -> Unit,

    item: FocusItem,

) {

    // Any network or decode failure is swallowed, so the reload still runs.
    runCatching {

        Api.json.decodeFromString(

            Ok.serializer(),

            Api.sendRaw("api/m/tasks/" + item.id, "PATCH", mapOf("done" to true)),

        )

    }

    kotlinx.coroutines.delay(600)

    reload()

}
