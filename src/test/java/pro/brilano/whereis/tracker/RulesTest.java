/*
 * Checks the rules the tracking jobs rely on, without any Android service running. Sampler gets
 * fixes through offer() and is asked for its choice through evaluate() at a chosen elapsed time in
 * milliseconds. Uploader sends to StandIn servers started with different options, and each reply
 * must map to one Outcome. ActivityMonitor is fed accelerometer events through the sensor shadow.
 * The last test checks that Journal and Outbox come back from storage after their singletons are
 * dropped.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.context;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/** The rules the jobs rest on: the window's choice, the server's outcomes, the activity. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Base time in seconds for the fixes below; tests add small offsets to it.
     */
    private static final long T0 = 1_765_000_000L;

    /**
     * Builds a Fix in which only latitude, accuracy, time and speed vary. Longitude, the source
     * and the other fields are fixed, so each test changes only what it checks.
     */
    private static Fix fix(double accuracy, long time, double latitude, Double speed) {
        return new Fix(latitude, 2.35, accuracy, time, null, null, null, speed, null, null, null, 90,
                null, null, "fused", null, null, null);
    }

    @Test
    public void windowKeepsTheBestAndThoseNearItOneASecond() {
        Sampler sampler = new Sampler(30, 0);
        Fix best = fix(7, T0 + 3, 48.85, null);
        // Five fixes at ±8, ±9, ±12, ±7 and ±8.2 m. The best is ±7, and the explanation gives the
        // kept limit as ±8.4 m. So ±8 and ±8.2 are near enough and ±9 and ±12 count as less
        // precise. ±8.2 shares its second with the best, so only the best is kept for that second.
        for (Fix fix : List.of(fix(8, T0, 48.85, null), fix(9, T0 + 1, 48.85, null), fix(12, T0 + 2, 48.85, null),
                best, fix(8.2, T0 + 3, 48.85, null))) {
            sampler.offer(fix, 1000, false);
        }
        // One millisecond before the window ends, evaluate returns nothing.
        assertNull(sampler.evaluate(29_999, true, line -> { }));

        Sampler.Pick pick = sampler.evaluate(30_000, true, line -> { });

        // Kept fixes come out in time order, ±8 from T0 then the best from T0+3.
        assertEquals(List.of(8.0, 7.0), pick.fixes().stream().map(Fix::accuracy).toList());
        assertNull(pick.fixes().get(0).debug());
        // Only the best fix carries debug data, including how many fixes were dropped as less
        // precise.
        assertTrue(pick.fixes().get(1).debug().contains("\"droppedLessPrecise\":2"));
        assertTrue(pick.explanation().contains("5 positions reçues (±7 à ±12 m)"));
        assertTrue(pick.explanation().endsWith("2 envoyées (jusqu'à ±8,4 m), 2 moins précises"));
    }

    @Test
    public void impossibleJumpFromTheLastKeptPointIsDropped() {
        Sampler sampler = new Sampler(30, 0);
        sampler.offer(fix(5, T0, 48.85, 1.0), 0, true);
        // Closing this first window makes the first fix the last kept point, which the next window
        // measures jumps from.
        sampler.evaluate(30_000, true, line -> { });
        // 1 km away one second later at 1 m/s, next to a reachable best fix.
        sampler.offer(fix(6, T0 + 1, 48.859, 1.0), 31_000, true);
        // About a metre from the kept point, so it is reachable and becomes the single fix sent;
        // the far one is counted as a jump.
        sampler.offer(fix(5, T0 + 2, 48.85001, 1.0), 32_000, true);

        Sampler.Pick pick = sampler.evaluate(60_000, true, line -> { });

        assertEquals(1, pick.fixes().size());
        assertTrue(pick.explanation().endsWith("1 saut impossible"));
    }

    @Test
    public void emptyWindowIsReportedAtMostOnceAMinute() {
        Sampler sampler = new Sampler(30, 0);
        List<String> lines = new ArrayList<>();
        // No fixes are offered. Reports come at 60 s and 120 s; the call at 100 s is silent
        // because less than a minute has passed since the last report.
        sampler.evaluate(60_000, true, lines::add);
        sampler.evaluate(100_000, true, lines::add);
        sampler.evaluate(120_000, true, lines::add);
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("Aucune position reçue depuis 1 min"));
    }

    @Test
    public void serverAnswersBecomeOutcomes() throws Exception {
        Uploader uploader = new Uploader();
        // Two identical fixes, then one with latitude 95. The server counts one accepted and one
        // duplicate, and rejects index #2, counted from zero, as out of range.
        List<Fix> fixes = List.of(fix(5, T0, 48.85, null), fix(5, T0, 48.85, null), fix(5, T0 + 1, 95, null));
        try (StandIn server = new StandIn("--token", "locked=secret")) {
            Uploader.Result ok = uploader.sendBatch(fixes, server.url, "phone", "", null);
            assertEquals(Uploader.Outcome.OK, ok.outcome());
            assertEquals(1, ok.accepted());
            assertEquals(1, ok.duplicates());
            assertEquals(List.of("#2 lat out of range"), ok.rejected());

            // An empty device id gives REJECTED. The "locked" device without its token is REFUSED,
            // through both the batch and the legacy call.
            assertEquals(Uploader.Outcome.REJECTED, uploader.sendBatch(fixes, server.url, "", "", null).outcome());
            assertEquals(Uploader.Outcome.REFUSED, uploader.sendBatch(fixes, server.url, "locked", "", null).outcome());
            assertEquals(Uploader.Outcome.REFUSED, uploader.sendLegacy(fixes.get(0), server.url, "locked", "x").outcome());
            // A fix at a time not yet stored is accepted by the legacy call; the out-of-range one
            // is rejected there as well.
            assertEquals(Uploader.Outcome.OK, uploader.sendLegacy(fix(5, T0 + 9, 48.85, null), server.url, "phone", "").outcome());
            assertEquals(Uploader.Outcome.REJECTED, uploader.sendLegacy(fixes.get(2), server.url, "phone", "").outcome());
        }
        try (StandIn legacy = new StandIn("--legacy-only")) {
            // A server with only the old API answers the batch call with NOT_FOUND, distinct from
            // a rejection or a retry.
            assertEquals(Uploader.Outcome.NOT_FOUND, uploader.sendBatch(fixes, legacy.url, "phone", "", null).outcome());
        }
        // An address the test expects to fail to connect maps to RETRY.
        assertEquals(Uploader.Outcome.RETRY, uploader.sendBatch(fixes, "http://127.0.0.1:9", "phone", "", null).outcome());
    }

    @Test
    public void shakenPhoneIsInAVehicleAndOldSamplesAgeOut() {
        SensorManager sensors = context().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityMonitor monitor = new ActivityMonitor(sensors);
        monitor.start(null);
        assertNull(monitor.current());

        // The vertical reading swings between 8 and 12; from these five samples the monitor
        // reports IN_VEHICLE at 80.
        for (float z : new float[]{8, 11, 9, 12, 9.8f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{0, 0, z}).build());
        }
        assertEquals(new ActivityMonitor.Detected("IN_VEHICLE", 80), monitor.current());

        // After 11 seconds with no new samples the detection expires and current() is null again.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertNull(monitor.current());
    }

    @Test
    public void journalAndOutboxOutliveARestart() throws ReflectiveOperationException {
        // Dropping the singletons between writing and reading acts as a restart: the new instances
        // must load the warning and the queued fix from their files.
        StandIn.forgetSingletons();
        Journal.get(context()).warn("Signal perdu");
        Outbox.get(context()).add(fix(5, T0, 48.85, null));

        StandIn.forgetSingletons();

        assertTrue(Journal.get(context()).text().contains("⚠ Signal perdu"));
        assertEquals(1, Outbox.get(context()).size());
    }
}
