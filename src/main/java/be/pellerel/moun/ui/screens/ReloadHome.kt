/*
 * Reloads the home data by handing the same state holders straight to loadHome, adding no flags or
 * delays of its own.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import be.pellerel.moun.data.HomeData
import be.pellerel.moun.data.Me

internal suspend fun reloadHome(context: Context,
                                data: MutableState<HomeData?>,
                                error: MutableState<String?>,
                                me: State<Me?>
) {
    loadHome(context, data, error, me)
}
