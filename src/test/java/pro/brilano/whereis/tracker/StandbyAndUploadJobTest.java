/*
 * Covers standby without the foreground service and the job that uploads queued fixes.
 * Tracking.apply, in standby mode, stops TrackerService and registers location updates. Each
 * delivered location is queued in the Outbox, logged, and an UploadJob is scheduled. UploadJob is
 * then run directly against a StandIn server: on success it drains the Outbox, and for a refused
 * device it keeps the fixes and records the problem.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.await;
import static pro.brilano.whereis.tracker.StandIn.context;
import static pro.brilano.whereis.tracker.StandIn.journalHas;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;

/** Standby without the foreground service, and the upload job that drains the Outbox. */
@RunWith(RobolectricTestRunner.class)
public class StandbyAndUploadJobTest {
    private final Outbox outbox;

    /**
     * JUnit builds a new instance for each test, so the singletons are reset here and every test
     * gets an empty Outbox of its own.
     */
    public StandbyAndUploadJobTest() throws ReflectiveOperationException {
        StandIn.forgetSingletons();
        outbox = Outbox.get(context());
    }

    private static Location location(float accuracy, long seconds) {
        Location location = new Location(LocationManager.FUSED_PROVIDER);
        location.setLatitude(45.76);
        location.setLongitude(4.83);
        location.setAccuracy(accuracy);
        location.setTime(seconds * 1000L);
        return location;
    }

    private static Fix fix(long seconds) {
        // A fused fix at the given second with ±20 m accuracy, queued directly to feed the upload
        // job.
        return Fix.of(location(20, seconds), 80, null, 0, 0, LocationManager.FUSED_PROVIDER, null);
    }

    @Test
    public void standbyQueuesDeliveredLocationsAndSchedulesTheJob() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings settings = new Settings(context());
        settings.setEnabled(true);
        settings.setMode(TrackingMode.STANDBY);
        Status.running(context(), true);

        // Reads the enabled flag and standby mode from Settings, and the running status, to decide
        // what to stop and start.
        Tracking.apply(context());

        assertEquals(TrackerService.class.getName(),
                shadowOf((Application) context()).getNextStoppedService().getComponent().getClassName());
        assertTrue(Status.read(context()).background());
        assertEquals(TrackingMode.STANDBY, Status.read(context()).mode());

        // The simulated location reaches the app through the registered updates; idling the looper
        // lets it be queued before the checks.
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(location(25, 1_765_000_000L));
        ShadowLooper.idleMainLooper();

        assertEquals(1, outbox.size());
        assertEquals(25.0, outbox.peek().accuracy(), 0);
        assertTrue(journalHas("Veille : position ±25 m"));
        assertEquals(1, context().getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    private static ShadowJobService runJob() throws InterruptedException {
        UploadJob job = Robolectric.buildService(UploadJob.class).create().get();
        // true means the job keeps working after onStartJob returns; the wait below lasts until it
        // calls jobFinished.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        await(shadow::getIsJobFinished);
        return shadow;
    }

    @Test
    public void uploadJobDrainsTheOutbox() throws Exception {
        try (StandIn server = new StandIn()) {
            server.use("phone", "");
            outbox.add(fix(1_765_000_000L));
            outbox.add(fix(1_765_000_060L));

            ShadowJobService job = runJob();

            // After a successful send the job asks for no reschedule and the Outbox is empty.
            assertFalse(job.getIsRescheduleNeeded());
            assertEquals(0, outbox.size());
            await(() -> server.points.size() == 2);
            assertTrue(journalHas("✓ Envoyé 2 positions : serveur OK"));
        }
    }

    @Test
    public void uploadJobKeepsFixesOfARefusedDevice() throws Exception {
        try (StandIn server = new StandIn("--token", "phone=secret")) {
            server.use("phone", "wrong");
            outbox.add(fix(1_765_000_000L));

            ShadowJobService job = runJob();

            // A wrong token gets a refusal: the fix stays queued and no reschedule is asked for,
            // since retrying would fail again. The problem is shown in Status instead.
            assertFalse(job.getIsRescheduleNeeded());
            assertEquals(1, outbox.size());
            assertEquals("Le serveur refuse l'identifiant « phone » (HTTP 403)", Status.read(context()).problem());
        }
    }
}
