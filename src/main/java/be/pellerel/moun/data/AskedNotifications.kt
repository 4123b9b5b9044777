package be.pellerel.moun.data

/** Whether we've already asked the user for the notification permission. */
var Session.askedNotifications: Boolean
    get() = prefsStore.getBoolean("askedNotifications", false)
    set(v) { prefsStore.edit().putBoolean("askedNotifications", v).apply() }
