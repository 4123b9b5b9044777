package be.pellerel.moun.ui.screens

/** A desktop app entry. */
private data class DesktopApp(
    val id: String,
    val small: String,
    val big: String,
    val path: String,
)
