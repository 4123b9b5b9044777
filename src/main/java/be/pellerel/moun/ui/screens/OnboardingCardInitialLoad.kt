/*
 * Passes the state straight to loadOnboardingCard, with no reminder sync first.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Onboarding

internal suspend fun onboardingCardInitialLoad(
    data: MutableState<Onboarding?>,
) { loadOnboardingCard(data) }
