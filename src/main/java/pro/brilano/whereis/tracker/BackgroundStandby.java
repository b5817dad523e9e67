/*
 * Keeps locations coming without a foreground service by registering a broadcast PendingIntent
 * with the fused provider at the standby interval. Each delivered location arrives in onReceive,
 * becomes a Fix, is recorded in Status, queued in the Outbox and followed by UploadJob.schedule.
 * start and stop each rebuild the same PendingIntent, which lets removeUpdates cancel the
 * registration made by start.
 */
package pro.brilano.whereis.tracker;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;

import java.util.Locale;

/**
 * Veille d'arrière-plan, sans service de premier plan : Android livre une position à
 * l'intervalle de veille, qui part dans la file d'envoi et la tâche planifiée.
 */
public final class BackgroundStandby extends BroadcastReceiver {

    static void start(Context context) {
        int seconds = new Settings(context).standbyIntervalSeconds();
        try {
            // seconds * 1000L is computed in long, so large intervals cannot overflow int. The
            // zero minimum distance means only time limits deliveries.
            context.getSystemService(LocationManager.class).requestLocationUpdates(
                    LocationManager.FUSED_PROVIDER, seconds * 1000L, 0, updates(context));
        } catch (SecurityException missing) {
            // Without location permission nothing is registered and the background flag is left
            // unchanged.
            Journal.get(context).error("Permission de localisation absente : veille impossible");
            Status.problem(context, "Permission de localisation absente");
            return;
        }
        Status.background(context, true);
        Status.mode(context, TrackingMode.STANDBY, "Veille d'arrière-plan, une position toutes les "
                + Sampler.duration(seconds));
    }

    static void stop(Context context) {
        context.getSystemService(LocationManager.class).removeUpdates(updates(context));
        Status.background(context, false);
    }

    /** Mutable : Android y ajoute la position livrée. */
    private static PendingIntent updates(Context context) {
        // Request code 0 and the same explicit Intent give an equal PendingIntent on every call,
        // so stop can find the one that start registered.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, BackgroundStandby.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        // Broadcasts that carry no location are ignored.
        if (location == null) return;
        int battery = context.getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // No pressure, satellite counts or activity are known here, so they are passed as null or
        // zero.
        Fix fix = Fix.of(location, battery, null, 0, 0, location.getProvider(), null);
        Status.fix(context, fix);
        Outbox.get(context).add(fix);
        Journal.get(context).info(String.format(Locale.FRANCE, "Veille : position ±%.0f m mesurée à %s mise en file",
                fix.accuracy(), Status.clock(fix.timeSeconds() * 1000L)));
        UploadJob.schedule(context);
    }
}
