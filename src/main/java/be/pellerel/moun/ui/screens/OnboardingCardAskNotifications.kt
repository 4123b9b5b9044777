package be.pellerel.moun.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Onboarding
import be.pellerel.moun.reminders.Reminders

internal suspend fun onboardingCardAskNotifications(
    context: Context,
    data: MutableState<Onboarding?>,
) {
    // Try to (re)sync reminders; a failure is ignored. Either way the
    // card is reloaded afterwards.
    try { Reminders.sync(context) } catch (_: Throwable) { }
    // Reached even if sync throws any Throwable, because the catch is not limited to Exception.
    loadOnboardingCard(data)
}
