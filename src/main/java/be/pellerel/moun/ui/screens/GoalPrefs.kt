/*
 * Holds serializable goal reminder settings, where every flag defaults to true except
 * whatsappReady, and goalReminder defaults to null.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a key missing from decoded data takes the default value shown here
 * instead of failing.
 */
@Serializable
internal data class GoalPrefs(
    val goalReminder: String? = null,
    val reminderWhatsapp: Boolean = true,
    val whatsappReady: Boolean = false,
    val meetingPrep: Boolean = true,
    val weeklySweep: Boolean = true,
    val goalDailyRecap: Boolean = true,
    val goalReminderPush: Boolean = true,
)
