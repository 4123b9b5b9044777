/*
 * Wraps loadHome with a refreshing flag that is set before the call and cleared after it returns,
 * so UI reading that state can show progress during the reload.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Me

internal suspend fun refreshHome(refreshing: MutableState<Boolean>,
                                context: Context,
                                data: MutableState<HomeData?>,
                                error: MutableState<String?>,
                                me: State<Me?>
) {
    refreshing.value = true
    loadHome(context, data, error, me)
    refreshing.value = false
}
