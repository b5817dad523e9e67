/*
 * Keeps the tracker's state in a private preferences file named "status" and hands it out as an
 * immutable Snapshot. Each writer stores its own keys with apply(), which updates the in-memory
 * copy at once and writes to disk later. Most writers then refresh the widgets, which call read()
 * again to rebuild their views. read() combines the stored keys with the live Outbox size. fix()
 * is the only writer that refreshes no widget.
 */
package pro.brilano.whereis.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** État du suivi, conservé dans les préférences « status ». */
final class Status {
    private Status() {}

    private static SharedPreferences prefs(Context context) {
        // Going through the application context lets callers pass any Context, such as an
        // Activity, a Service or a receiver, and still reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences("status", Context.MODE_PRIVATE);
    }

    /**
     * Every field comes from read(). Missing keys give false, 0 or an empty string, so a timestamp
     * of 0 means the event never happened. The accuracies are stored as float and widened here to
     * double.
     */
    record Snapshot(boolean running, boolean background, long lastFixAt, double lastFixAccuracy,
                    long lastSentAt, double lastSentAccuracy, int pending, String problem,
                    TrackingMode mode, String modeReason, long modeSince) {

        /** Suivi actif, au premier plan ou en veille d'arrière-plan. */
        boolean tracking() {
            return running || background;
        }

        String summary() {
            StringBuilder text = new StringBuilder();
            // A lastSentAt of 0 is the default for "never sent". For example, a send at 14:05 with
            // accuracy 12.4 gives "Envoi 14:05 · ±12 m", because %.0f rounds to a whole metre.
            if (lastSentAt > 0) {
                text.append(String.format(Locale.FRANCE, "Envoi %s · ±%.0f m",
                        time(lastSentAt), lastSentAccuracy));
            } else {
                text.append("Aucun envoi");
            }
            // The pending count is only added when some fixes are still queued, so an empty queue
            // leaves the text as the send part alone.
            if (pending > 0) {
                text.append(" · ").append(pending).append(" en attente");
            }
            return text.toString();
        }
    }

    /**
     * The pending count is the Outbox size at the moment of reading, not a stored value. A missing
     * or unrecognised "mode" string falls back to ACTIVE.
     */
    static Snapshot read(Context context) {
        SharedPreferences prefs = prefs(context);
        return new Snapshot(
                prefs.getBoolean("running", false),
                prefs.getBoolean("background", false),
                prefs.getLong("fixAt", 0),
                prefs.getFloat("fixAcc", 0),
                prefs.getLong("sentAt", 0),
                prefs.getFloat("sentAcc", 0),
                Outbox.get(context).size(),
                prefs.getString("problem", ""),
                TrackingMode.parse(prefs.getString("mode", null), TrackingMode.ACTIVE),
                prefs.getString("modeReason", ""),
                prefs.getLong("modeSince", 0));
    }

    /** Enregistre le mode courant, sa raison et l'heure du changement. */
    static void mode(Context context, TrackingMode mode, String reason) {
        // Only the enum name is stored, and read() parses it back. If a constant is renamed, a
        // previously saved value falls back to ACTIVE.
        prefs(context).edit()
                .putString("mode", mode.name())
                .putString("modeReason", reason)
                .putLong("modeSince", System.currentTimeMillis())
                .apply();
        TrackerWidget.updateAll(context);
        ModesWidget.updateAll(context);
    }

    /** Marque la veille d'arrière-plan comme active ou non. */
    static void background(Context context, boolean on) {
        prefs(context).edit().putBoolean("background", on).apply();
        TrackerWidget.updateAll(context);
        ModesWidget.updateAll(context);
    }

    static void running(Context context, boolean running) {
        prefs(context).edit().putBoolean("running", running).apply();
        TrackerWidget.updateAll(context);
        ModesWidget.updateAll(context);
    }

    /**
     * The timestamp is the wall-clock time at which this is called, not the fix's own measurement
     * time.
     */
    static void fix(Context context, Fix fix) {
        prefs(context).edit()
                .putLong("fixAt", System.currentTimeMillis())
                .putFloat("fixAcc", (float) fix.accuracy())
                .apply();
    }

    /**
     * Clearing "problem" here makes TrackerWidget show the send summary again in place of the
     * warning.
     */
    static void sent(Context context, Fix fix) {
        prefs(context).edit()
                .putLong("sentAt", System.currentTimeMillis())
                .putFloat("sentAcc", (float) fix.accuracy())
                .putString("problem", "")
                .apply();
        TrackerWidget.updateAll(context);
    }

    /**
     * Any non-empty problem takes priority over the summary in TrackerWidget's detail line until
     * the next successful sent().
     */
    static void problem(Context context, String problem) {
        prefs(context).edit().putString("problem", problem).apply();
        TrackerWidget.updateAll(context);
    }

    /**
     * A new formatter is built on every call because SimpleDateFormat is not thread-safe. It uses
     * the device's default time zone.
     */
    static String time(long millis) {
        return new SimpleDateFormat("HH:mm", Locale.FRANCE).format(new Date(millis));
    }

    static String clock(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.FRANCE).format(new Date(millis));
    }
}
