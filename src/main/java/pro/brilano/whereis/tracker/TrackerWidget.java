/*
 * Home-screen widget that renders the current Status snapshot into RemoteViews. The system's
 * onUpdate and the app's updateAll both build their views through views(), which reads Status
 * afresh each time. A tap on the widget opens MainActivity.
 */
package pro.brilano.whereis.tracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Widget d'accueil : état du suivi, dernier envoi en un glance. */
public final class TrackerWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // A single RemoteViews object is reused for every widget id, because its content does not
        // depend on the id.
        RemoteViews views = views(context);
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TrackerWidget.class));
        // When no widget is placed on the home screen, nothing is built, so Status is not read.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, views(context));
        }
    }

    private static RemoteViews views(Context context) {
        Status.Snapshot status = Status.read(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // When tracking is active, whether in the foreground or in standby, the widget shows the
        // mode's label and colour. Otherwise it shows grey "Arrêté".
        views.setTextViewText(R.id.widget_state, status.tracking()
                ? "● " + status.mode().label : "○ Arrêté");
        views.setTextColor(R.id.widget_state, status.tracking()
                ? status.mode().color : 0xFF9CA3AF);
        // A stored problem replaces the send summary until Status.sent() clears it.
        views.setTextViewText(R.id.widget_detail, status.problem().isEmpty()
                ? status.summary() : "⚠ " + status.problem());
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every
        // refresh. Recent Android versions require an explicit mutability flag such as
        // FLAG_IMMUTABLE.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }
}
