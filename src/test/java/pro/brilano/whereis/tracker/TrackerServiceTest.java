/*
 * Runs TrackerService, the foreground service, under Robolectric. Three simulated fused locations
 * fill one 30-second window, and the service keeps the best fix, queues it in the Outbox and tries
 * to send it. A dead address leaves the fix queued with a retry job. A StandIn server receives it
 * through the new API, or through the old one when only that exists. Other tests feed sensor
 * events to drive the automatic mode and deny location to make the service stop itself.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.await;
import static pro.brilano.whereis.tracker.StandIn.context;
import static pro.brilano.whereis.tracker.StandIn.journalHas;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The foreground service takes locations, picks one a window and sends it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    private final Outbox outbox;

    /**
     * A new instance per test resets the singletons, so each test starts with an empty Outbox.
     */
    public TrackerServiceTest() throws ReflectiveOperationException {
        StandIn.forgetSingletons();
        outbox = Outbox.get(context());
    }

    @Before
    public void allowLocation() {
        // Runs before each test; the permission test revokes it afterwards.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static ServiceController<TrackerService> startService() {
        // Creates the service and calls onStartCommand with flags 0 and start id 1, as a plain
        // start would.
        return Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
    }

    /** Three fused locations, ±12, ±5 and ±40 m, then the 30 s window closes. */
    private static void oneWindowOfLocations() {
        LocationManager locations = context().getSystemService(LocationManager.class);
        double[] accuracies = {12, 5, 40};
        for (int i = 0; i < accuracies.length; i++) {
            Location location = new Location(LocationManager.FUSED_PROVIDER);
            // Each location steps latitude by 0.0001 and time by one second. Elapsed realtime is
            // set from the shadow clock so it matches the window's clock.
            location.setLatitude(48.85 + i * 0.0001);
            location.setLongitude(2.35);
            location.setAccuracy((float) accuracies[i]);
            location.setTime(1_765_000_000_000L + i * 1000L);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(location);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Three one-second idles plus these 27 seconds make the 30 seconds after which the window
        // closes.
        ShadowLooper.idleMainLooper(27, TimeUnit.SECONDS);
    }

    @Test
    public void windowPickGoesToTheOutboxAndARetryIsScheduled() throws Exception {
        // An address where sending fails, so the picked fix must stay queued for a retry.
        new Settings(context()).save("http://127.0.0.1:9", "phone", "", 30, 120, 1800, true, true, false, true);
        startService();
        assertTrue(Status.read(context()).running());

        oneWindowOfLocations();

        assertTrue(journalHas("3 positions reçues (±5 à ±40 m), meilleure ±5,0 m"));
        JobScheduler jobs = context().getSystemService(JobScheduler.class);
        // The failed send schedules a retry job; the wait covers the send running off the main
        // thread.
        await(() -> jobs.getAllPendingJobs().size() == 1);
        assertTrue(journalHas("Nouvel essai par Android plus tard"));
        assertEquals(1, outbox.size());
        assertEquals(5.0, outbox.peek().accuracy(), 0);
        assertEquals(LocationManager.FUSED_PROVIDER, outbox.peek().source());
    }

    @Test
    public void pickReachesTheServer() throws Exception {
        try (StandIn server = new StandIn()) {
            server.use("phone", "");
            startService();

            oneWindowOfLocations();

            await(() -> server.points.size() == 1);
            // The stored point is the ±5 m fix, the second location: time 1765000000000 + 1000 ms
            // gives 1765000001 s and latitude 48.85 + 0.0001.
            assertTrue(server.points.get(0).startsWith("point phone 1765000001 48.8501"));
            // The fix is only removed from the Outbox after the send; lastSentAt becoming positive
            // shows the success was recorded.
            await(() -> outbox.size() == 0 && Status.read(context()).lastSentAt() > 0);
            assertTrue(journalHas("✓ Envoyé la position mesurée à"));
        }
    }

    @Test
    public void oldApiTakesOverWhenV2IsMissing() throws Exception {
        try (StandIn server = new StandIn("--legacy-only")) {
            server.use("phone", "");
            startService();

            oneWindowOfLocations();

            // With the batch API answering NOT_FOUND, the fix still reaches the server and the
            // Outbox empties; the journal names the old API.
            await(() -> server.points.size() == 1 && outbox.size() == 0);
            assertTrue(journalHas("ancienne API"));
        }
    }

    @Test
    public void autoModeFollowsTheDetectedActivity() {
        SensorManager sensors = context().getSystemService(SensorManager.class);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadow.addSensor(accelerometer);
        shadow.addSensor(steps);
        startService();
        // With no sensor data yet, the service starts in Active mode.
        assertEquals(TrackingMode.ACTIVE, Status.read(context()).mode());

        // Ten nearly constant readings with gravity on z make the monitor report still at 100 %,
        // which moves the mode to Standby.
        for (int i = 0; i < 10; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{0, 0.1f, 9.8f}).build());
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(TrackingMode.STANDBY, Status.read(context()).mode());
        assertEquals("Auto : immobile (100 %)", Status.read(context()).modeReason());

        // Five step events switch the guess to walking at 50 %, which moves the mode to Normal
        // with its 2-minute interval.
        for (int i = 0; i < 5; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(steps)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{1}).build());
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(TrackingMode.NORMAL, Status.read(context()).mode());
        assertTrue(journalHas("Auto : à pied (50 %) → mode Normal, une position toutes les 2 min"));
    }

    @Test
    public void withoutLocationPermissionTheServiceStops() {
        // Overrides the grant made before the test, so the service starts without location
        // permission.
        shadowOf((Application) context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        TrackerService service = startService().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Permission de localisation absente", Status.read(context()).problem());
        assertTrue(journalHas("✗ Permission de localisation absente : suivi arrêté"));
    }
}
