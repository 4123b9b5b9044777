package be.pellerel.moun.ui.screens

/** A desktop app entry. */
internal data class DesktopApp(
    val id: String,
    val small: String,
    val big: String,
    val path: String,
)
