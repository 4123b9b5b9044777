// Stand-in for the phone's home screen (not a test of the app): it places the app's widget as a
// launcher does — the provider that the package manager lists from the manifest, an id from the home
// screen's AppWidgetHost bound to it, then the update that the system broadcasts — and draws the
// RemoteViews that the app sends back at the size the widget is given, as AppWidgetHostView does.
package stubs.device

import android.app.PendingIntent
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Launcher {
    private const val HOST_ID = 1

    /**
     * Places the widget that [receiver] provides and waits for the app's first views; returns its id.
     * Robolectric's AppWidgetManager lists no provider from the manifest: this adds the one the system
     * would have read from its android.appwidget.provider meta-data.
     */
    fun placeWidget(context: Context, receiver: Class<*>): Int {
        val manager = AppWidgetManager.getInstance(context)
        val provider = ComponentName(context, receiver)
        val info = context.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
        check(info.metaData?.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) == true) { "$provider is no widget" }
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider; providerInfo = info })
        val id = AppWidgetHost(context, HOST_ID).allocateAppWidgetId()
        manager.bindAppWidgetIdIfAllowed(id, provider)
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The app draws on its own threads, with frames paced on the main clock.
        val until = System.currentTimeMillis() + 20_000
        while (views(context, id) == null) {
            check(System.currentTimeMillis() < until) { "the widget $id never drew" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return id
    }

    /** The widget's last views (what the host keeps of the app's last update). */
    private fun views(context: Context, id: Int): RemoteViews? =
        ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(context)), "widgetInfos")[id]
            ?.let { ReflectionHelpers.getField<RemoteViews?>(it, "lastRemoteViews") }

    /** The widget as the home screen draws it at [widthDp] × [heightDp]: the app's layout for that size. */
    fun drawWidget(context: Context, id: Int, widthDp: Int, heightDp: Int): View {
        val host = AppWidgetHostView(context)
        val view = views(context, id)!!.apply(context, host, null, SizeF(widthDp.toFloat(), heightDp.toFloat()))
        val density = context.resources.displayMetrics.density
        view.measure(View.MeasureSpec.makeMeasureSpec((widthDp * density).toInt(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec((heightDp * density).toInt(), View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return view
    }

    /** The texts that the drawn widget shows, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The drawn widget's buttons, each with what it shows: its texts, or its image's description. */
    fun buttons(view: View): List<Pair<String, View>> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view.getTag(com.android.internal.R.id.pending_intent_tag) != null ->
            listOf((texts(view).ifEmpty { descriptions(view) }).joinToString(" ") to view)
        view is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun descriptions(view: View): List<String> =
        listOfNotNull(view.contentDescription?.toString()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { descriptions(view.getChildAt(it)) } else emptyList()

    /** What the system sends when [button] is tapped: its PendingIntent's intent. */
    fun sentIntent(button: View): Intent =
        shadowOf(button.getTag(com.android.internal.R.id.pending_intent_tag) as PendingIntent).savedIntent

    /** Taps the drawn widget's button that shows [label]: the system sends the button's PendingIntent. */
    fun tap(view: View, label: String) = buttons(view).first { it.first == label }.second.performClick()
}
