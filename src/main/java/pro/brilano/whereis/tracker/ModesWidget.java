/*
 * Draws a one-row home-screen widget with three mode chips and handles taps on them. Each chip
 * holds a broadcast back to this provider carrying the SET_MODE action and the mode name.
 * onReceive saves that mode in Settings, logs it, calls Tracking.apply and then repaints every
 * instance through updateAll. views builds the display from Settings and Status: under AUTO the
 * highlight follows the mode Status reports, and no chip is highlighted while tracking is off.
 */
package pro.brilano.whereis.tracker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Widget en une ligne : trois chips de modes, le mode courant surligné. Un appui sur une chip
 * choisit ce mode.
 */
public final class ModesWidget extends AppWidgetProvider {

    private static final String ACTION_SET = "pro.brilano.whereis.tracker.SET_MODE";
    private static final String EXTRA_MODE = "mode";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        manager.updateAppWidget(ids, views(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SET.equals(intent.getAction())) {
            // A missing or unknown extra falls back to ACTIVE.
            TrackingMode chosen = TrackingMode.parse(intent.getStringExtra(EXTRA_MODE), TrackingMode.ACTIVE);
            new Settings(context).setMode(chosen);
            Journal.get(context).info("Widget : mode " + chosen.label + " choisi");
            // The mode is saved before apply runs, and the repaint comes last so the chips match
            // the new choice.
            Tracking.apply(context);
            ModesWidget.updateAll(context);
            return;
        }
        // Any other broadcast, including the standard widget updates, goes to AppWidgetProvider,
        // which routes updates to onUpdate.
        super.onReceive(context, intent);
    }

    /** Repeint toutes les instances de ce widget. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, ModesWidget.class));
        // When no instance is placed, there is nothing to repaint.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, views(context));
        }
    }

    /**
     * Si le choix est « auto », le widget surligne le mode réellement en cours, pas l'intention.
     */
    private static RemoteViews views(Context context) {
        Settings prefs = new Settings(context);
        Status.Snapshot status = Status.read(context);
        TrackingMode chosen = prefs.mode();
        TrackingMode shown = chosen == TrackingMode.AUTO ? status.mode() : chosen;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_modes);
        views.setTextViewText(R.id.modes_title, titleFor(status, chosen));

        // Each row pairs a chip view with its PendingIntent request code. Intents that differ only
        // in their extras count as the same PendingIntent, so without the distinct codes 20, 21
        // and 22, FLAG_UPDATE_CURRENT would leave every chip sending the last mode.
        int[][] chips = {
                {R.id.modes_standby, 20},
                {R.id.modes_normal, 21},
                {R.id.modes_active, 22},
        };
        // The order matches the chips rows, and AUTO has no chip of its own.
        TrackingMode[] modes = {TrackingMode.STANDBY, TrackingMode.NORMAL, TrackingMode.ACTIVE};
        for (int i = 0; i < chips.length; i++) {
            // For example, with AUTO chosen and Status reporting NORMAL, only the normal chip is
            // highlighted.
            boolean current = status.tracking() && modes[i] == shown;
            views.setInt(
                    chips[i][0],
                    "setBackgroundResource",
                    current ? modes[i].chip : R.drawable.mode_chip_off);
            views.setTextColor(chips[i][0], current ? Color.WHITE : modes[i].color);

            Intent set = new Intent(context, ModesWidget.class)
                    .setAction(ACTION_SET)
                    .putExtra(EXTRA_MODE, modes[i].name());
            PendingIntent click = PendingIntent.getBroadcast(
                    context, chips[i][1], set, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(chips[i][0], click);
        }
        return views;
    }

    /**
     * Le titre dit si le suivi est arrêté, et sinon si le mode est choisi automatiquement.
     */
    private static String titleFor(Status.Snapshot status, TrackingMode chosen) {
        if (!status.tracking()) {
            return "Whereis · arrêté";
        }
        // An explicit choice shows the bare name, and AUTO adds « auto ».
        if (chosen != TrackingMode.AUTO) {
            return "Whereis";
        }
        return "Whereis · auto";
    }
}
