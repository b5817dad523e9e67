/*
 * Foreground location service that gathers fixes, keeps one per interval and uploads them.
 * Location callbacks, GNSS status updates, sensor events and the once-a-second tick all run on the
 * main looper, so working, sampler, satellites and inView change there; only uploads run on a
 * single-thread executor. onStartCommand tears everything down with release and rebuilds it from
 * Settings, which is how both a first start and a reload work. Each tick may switch the working
 * mode in auto, asks the Sampler for a pick, queues it in the Outbox and schedules send, which
 * drains the Outbox in batches while settle decides after each reply whether to go on.
 */
package pro.brilano.whereis.tracker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.SensorManager;
import android.location.GnssMeasurementRequest;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suivi au premier plan : positions de la fusion et/ou de la puce GPS, choix d'une position par
 * fenêtre (Sampler), file d'envoi et envoi au serveur. En mode auto, l'activité détectée choisit
 * le mode de travail.
 */
public final class TrackerService extends Service {
    private static final String ACTION_RELOAD = "pro.brilano.whereis.tracker.RELOAD";
    private static final String CHANNEL = "tracking";
    private static final int NOTIFICATION_ID = 1;
    /**
     * At most this many queued fixes go into one v2 request.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Main-looper handler shared by the tick, the sensor monitors and the GNSS status callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Les envois partent l'un après l'autre, hors du fil principal. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Every listener registered by request, kept so release can remove each one.
     */
    private final List<LocationListener> listeners = new ArrayList<>();
    /**
     * Kept as a single instance so removeCallbacks in release matches what was posted.
     */
    private final Runnable tick = this::tick;

    private Settings settings;
    private Journal journal;
    private LocationManager locations;
    private PressureMonitor pressure;
    private ActivityMonitor activity;
    private Sampler sampler;
    /** Mode de travail en cours : le mode choisi, ou celui que l'activité désigne en auto. */
    private TrackingMode working;
    /**
     * Satellites used in the last fix, from the latest GNSS status; read when each Fix is built,
     * like inView below.
     */
    private int satellites;
    private int inView;

    private final GnssStatus.Callback gnss = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Example: 12 satellites reported with 7 flagged usedInFix gives satellites 7 and
            // inView 12.
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) used++;
            }
            satellites = used;
            inView = status.getSatelliteCount();
        }
    };

    /** Seule la demande compte : le suivi GNSS complet reste actif tant qu'on écoute. */
    private final GnssMeasurementsEvent.Callback measurements = new GnssMeasurementsEvent.Callback() {};

    static void start(Context context) {
        // startForegroundService requires the service to call startForeground soon; onStartCommand
        // does so right after the permission check.
        context.startForegroundService(new Intent(context, TrackerService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, TrackerService.class));
    }

    /** Relit les réglages sans arrêter le service. */
    static void reload(Context context) {
        // Goes through onStartCommand like start; the action only changes the journal wording.
        context.startForegroundService(new Intent(context, TrackerService.class).setAction(ACTION_RELOAD));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new Settings(this);
        journal = Journal.get(this);
        locations = getSystemService(LocationManager.class);
        SensorManager sensors = getSystemService(SensorManager.class);
        // Created once per service instance; onStartCommand and release only start and stop them.
        pressure = new PressureMonitor(sensors);
        activity = new ActivityMonitor(sensors);
        // Low importance keeps the ongoing notification quiet.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Suivi", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without fine location nothing is started: the problem is recorded and the service stops
        // without asking to be restarted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            journal.error("Permission de localisation absente : suivi arrêté");
            Status.problem(this, "Permission de localisation absente");
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // Computed before release: working is set only after an earlier start has run, so a reload
        // reaching a fresh service is logged as a plain start.
        boolean reload = intent != null && ACTION_RELOAD.equals(intent.getAction()) && working != null;
        // Clears listeners, callbacks, sensors and the pending tick left from any earlier start,
        // so nothing gets registered twice.
        release();
        TrackingMode chosen = settings.mode();
        // Auto begins in ACTIVE until a tick sees an activity.
        working = chosen == TrackingMode.AUTO ? TrackingMode.ACTIVE : chosen;
        Status.mode(this, working, chosen == TrackingMode.AUTO ? "Auto : aucune activité détectée" : "Choisi");
        // A new Sampler starts a fresh window with the working interval.
        sampler = new Sampler(settings.intervalSeconds(working), SystemClock.elapsedRealtime());
        listen();
        pressure.start(handler);
        activity.start(handler);
        handler.post(tick);
        Status.running(this, true);
        journal.info((reload ? "Suivi rechargé" : "Suivi démarré") + " : mode " + working.label
                + ", une position toutes les " + Sampler.duration(settings.intervalSeconds(working)));
        // START_STICKY asks Android to recreate the service if it is killed; the intent may then
        // be null, which the reload check allows for.
        return START_STICKY;
    }

    private void listen() {
        // Sources: forceGpsChip uses the GPS provider alone; otherwise fused is used, plus GPS
        // when gpsAlwaysOn is set, so both can deliver fixes at once.
        boolean chip = settings.forceGpsChip();
        if (!chip) request(LocationManager.FUSED_PROVIDER);
        if (chip || settings.gpsAlwaysOn()) request(LocationManager.GPS_PROVIDER);
        locations.registerGnssStatusCallback(gnss, handler);
        // Full GNSS tracking needs API 31 (S); on older versions the setting has no effect.
        if (settings.fullGnssTracking() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locations.registerGnssMeasurementsCallback(
                    new GnssMeasurementRequest.Builder().setFullTracking(true).build(), getMainExecutor(), measurements);
        }
    }

    private void request(String provider) {
        LocationListener listener = location -> received(location, provider);
        // The listener is stored before the request, so release removes it even when the provider
        // is missing.
        listeners.add(listener);
        try {
            // One-second minimum interval and zero distance: fixes arrive as often as the provider
            // gives them, and all of them go to the Sampler.
            locations.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
        } catch (IllegalArgumentException missing) {
            journal.warn("Source de position « " + provider + " » absente de ce téléphone");
        }
    }

    private void received(Location location, String provider) {
        int battery = getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Each fix carries the battery level, the average pressure, the latest satellite counts
        // and the activity at that moment.
        Fix fix = Fix.of(location, battery, pressure.average(), satellites, inView, provider, activity.current());
        Status.fix(this, fix);
        // The last argument tells the Sampler whether the fix came from the GPS chip.
        sampler.offer(fix, SystemClock.elapsedRealtime(), LocationManager.GPS_PROVIDER.equals(provider));
    }

    /** Chaque seconde : le mode de travail en auto, puis la fin de fenêtre éventuelle. */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        if (settings.mode() == TrackingMode.AUTO) follow(activity.current(), now);
        // journal::info lets the Sampler write its own explanations to the journal.
        Sampler.Pick pick = sampler.evaluate(now, settings.gpsAlwaysOn(), journal::info);
        if (pick != null) {
            journal.info(pick.explanation());
            Outbox.get(this).addAll(pick.fixes());
            // The single-thread executor runs sends in order, so two drains never overlap.
            sender.execute(this::send);
        }
        // Reposted at the end, so the tick keeps running until release removes it.
        handler.postDelayed(tick, 1000);
    }

    /** Auto : immobile → veille, à pied → normal, en véhicule ou inconnu → actif. */
    private void follow(ActivityMonitor.Detected detected, long now) {
        // A null detection maps to the empty string and so to ACTIVE.
        String type = detected == null ? "" : detected.type();
        TrackingMode mode = switch (type) {
            case "STILL" -> TrackingMode.STANDBY;
            case "ON_FOOT" -> TrackingMode.NORMAL;
            default -> TrackingMode.ACTIVE;
        };
        // Nothing changes while the detected mode equals the working one, so the Sampler is not
        // reset every second.
        if (mode == working) return;
        working = mode;
        String reason = detected == null ? "Auto : aucune activité détectée"
                : String.format(Locale.FRANCE, "Auto : %s (%d %%)", describe(type), detected.confidence());
        Status.mode(this, mode, reason);
        // A switch restarts the Sampler at now with the interval of the new mode.
        sampler = new Sampler(settings.intervalSeconds(mode), now);
        journal.info(reason + " → mode " + mode.label + ", une position toutes les "
                + Sampler.duration(settings.intervalSeconds(mode)));
    }

    private static String describe(String type) {
        return switch (type) {
            case "STILL" -> "immobile";
            case "ON_FOOT" -> "à pied";
            // Covers IN_VEHICLE, the only other type ActivityMonitor returns.
            default -> "en véhicule";
        };
    }

    /** Vide la file par lots ; l'ancienne API prend le relais quand la v2 est absente. */
    private void send() {
        Outbox outbox = Outbox.get(this);
        Uploader uploader = new Uploader();
        while (true) {
            // peek leaves fixes in the Outbox; only settle removes them, on OK or REJECTED.
            List<Fix> batch = outbox.peek(BATCH_SIZE);
            if (batch.isEmpty()) break;
            Uploader.Result result = uploader.sendBatch(batch, settings.server(), settings.deviceId(),
                    settings.token(), settings.debug() ? debug() : null);
            // On 404 the legacy API takes over one fix at a time until the queue is empty or a
            // reply stops it; the outer loop then ends without trying v2 again in this run.
            if (result.outcome() == Uploader.Outcome.NOT_FOUND) {
                journal.warn("API v2 absente du serveur (HTTP 404) : envoi point par point par l'ancienne API");
                Fix fix = outbox.peek();
                while (fix != null && settle(uploader.sendLegacy(fix, settings.server(), settings.deviceId(),
                        settings.token()), List.of(fix))) {
                    fix = outbox.peek();
                }
                break;
            }
            // A false from settle stops draining and leaves the remaining fixes queued.
            if (!settle(result, batch)) break;
        }
        // Rebuilds the notification so its text shows the latest Status summary.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
    }

    /** Suite donnée à une réponse du serveur ; faux quand il faut s'arrêter là. */
    private boolean settle(Uploader.Result result, List<Fix> fixes) {
        Outbox outbox = Outbox.get(this);
        // The last fix in the list stands for the batch, both in Status.sent and in the journal
        // wording.
        Fix newest = fixes.get(fixes.size() - 1);
        String what = fixes.size() == 1
                ? "la position mesurée à " + Status.clock(newest.timeSeconds() * 1000L)
                : fixes.size() + " positions";
        switch (result.outcome()) {
            case OK -> {
                // OK: removes the fixes, records the newest as sent, and logs any duplicates and
                // refused items the server reports.
                outbox.removeAll(fixes);
                Status.sent(this, newest);
                StringBuilder line = new StringBuilder(String.format(Locale.FRANCE,
                        "Envoyé %s : serveur OK en %d ms", what, result.millis()));
                if (result.duplicates() > 0) line.append(", ").append(result.duplicates()).append(" déjà reçue(s)");
                if (!result.rejected().isEmpty()) line.append(", refusées : ").append(String.join(", ", result.rejected()));
                journal.sent(line.toString());
                return true;
            }
            case REJECTED -> {
                // REJECTED: the fixes are dropped for good, so a permanent refusal does not block
                // the queue.
                outbox.removeAll(fixes);
                journal.error("Le serveur refuse définitivement " + what + " (HTTP " + result.status() + ") : abandonné. "
                        + Uploader.shorten(result.detail()));
                return true;
            }
            case REFUSED -> {
                // REFUSED: the device identifier is refused, so the fixes stay queued and draining
                // stops.
                Status.problem(this, "Le serveur refuse l'identifiant « " + settings.deviceId() + " » (HTTP " + result.status() + ")");
                journal.error("Le serveur refuse l'identifiant « " + settings.deviceId() + " » : positions gardées. "
                        + Uploader.shorten(result.detail()));
                return false;
            }
            default -> {
                // Any other outcome keeps the fixes and schedules UploadJob for a later retry.
                journal.warn("Échec d'envoi de " + what + " : "
                        + (result.status() > 0 ? "HTTP " + result.status() + " " + Uploader.shorten(result.detail()) : result.detail())
                        + ". Nouvel essai par Android plus tard");
                UploadJob.schedule(this);
                return false;
            }
        }
    }

    /** Informations de débogage du lot : version de l'app et mode de travail. */
    private JSONObject debug() {
        try {
            // Attached to each batch only when debug is on; a null result sends no debug object.
            return new JSONObject().put("app", BuildConfig.VERSION_NAME).put("mode", working.name());
        } catch (JSONException e) {
            return null;
        }
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // working is null before the first start, so the title then shows no mode.
        String mode = working == null ? "" : " · " + working.label;
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Suivi actif" + mode)
                .setContentText(Status.read(this).summary())
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    private void release() {
        // Undoes everything onStartCommand sets up; used both on restart and on destroy.
        handler.removeCallbacks(tick);
        for (LocationListener listener : listeners) locations.removeUpdates(listener);
        listeners.clear();
        locations.unregisterGnssStatusCallback(gnss);
        locations.unregisterGnssMeasurementsCallback(measurements);
        pressure.stop();
        activity.stop();
    }

    @Override
    public void onDestroy() {
        release();
        // shutdown lets queued sends finish but accepts no new ones.
        sender.shutdown();
        Status.running(this, false);
        journal.info("Suivi arrêté");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start, stop and reload.
        return null;
    }
}
