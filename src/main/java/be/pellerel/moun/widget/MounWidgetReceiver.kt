package be.pellerel.moun.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Récepteur du widget d'accueil, branché sur [HomeWidget]. */
class MounWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * The widget this receiver serves, created once per receiver instance.
     */
    override val glanceAppWidget: GlanceAppWidget = HomeWidget()
}
