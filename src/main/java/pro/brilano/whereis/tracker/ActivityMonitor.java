/*
 * Infers a coarse activity from the accelerometer and the step detector over a rolling ten-second
 * window. Sensor callbacks append to two time-ordered deques and drop anything older than the
 * window. current() trims against the clock, then prefers steps (ON_FOOT) over the spread of
 * acceleration magnitudes (STILL or IN_VEHICLE). Both deques share the lock on samples, so events
 * and reads may come from different threads; stop unregisters both sensors at once.
 */
package pro.brilano.whereis.tracker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Activité physique déduite des dix dernières secondes : pas détectés (à pied), accélération
 * stable (immobile) ou secouée (en véhicule).
 */
final class ActivityMonitor implements SensorEventListener {

    /** 10 s in nanoseconds, matching SensorEvent.timestamp. */
    private static final long WINDOW_NANOS = 10_000_000_000L;

    /** Écart à la moyenne (m/s²) sous lequel une mesure compte comme immobile. */
    private static final double STILL_TOLERANCE = 0.3;

    /** Pas dans la fenêtre qui donnent une confiance pleine à « à pied ». */
    private static final int FULL_STEPS = 10;

    record Detected(String type, int confidence) {}

    private record Sample(long nanos, double magnitude) {}

    private final SensorManager manager;
    private final Sensor accelerometer;
    private final Sensor stepDetector;
    /**
     * Accelerometer magnitudes, oldest first; at five readings per second the window holds about
     * fifty.
     */
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /**
     * Step timestamps, oldest first, in the same nanosecond clock as the samples.
     */
    private final ArrayDeque<Long> steps = new ArrayDeque<>();

    ActivityMonitor(SensorManager manager) {
        this.manager = manager;
        this.accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.stepDetector = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    void start(Handler handler) {
        // Un capteur absent est simplement laissé de côté. Cinq mesures par seconde.
        if (accelerometer != null) manager.registerListener(this, accelerometer, 200_000, handler);
        if (stepDetector != null) manager.registerListener(this, stepDetector, 200_000, handler);
    }

    void stop() {
        manager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (samples) {
            if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                steps.addLast(event.timestamp);
            } else {
                float[] v = event.values;
                // Only the magnitude is kept, so the verdict does not depend on how the phone is
                // oriented.
                samples.addLast(new Sample(event.timestamp, Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])));
            }
            // Trimming on every event keeps both deques bounded to ten seconds of data.
            trim(event.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Sans objet.
    }

    /** L'activité de la fenêtre, ou {@code null} sans aucune mesure récente. */
    Detected current() {
        synchronized (samples) {
            // Trims against the current clock, so a window that receives no new events still
            // empties and ends up returning null.
            trim(SystemClock.elapsedRealtimeNanos());
            if (!steps.isEmpty()) {
                // Any step wins over the accelerometer. Seven steps give 7 * 100 / 10 = 70;
                // fifteen give 150, which is capped to 100.
                return new Detected("ON_FOOT", Math.min(100, steps.size() * 100 / FULL_STEPS));
            }
            if (samples.isEmpty()) {
                return null;
            }
            double mean = 0;
            for (Sample sample : samples) mean += sample.magnitude();
            mean /= samples.size();
            int calm = 0;
            for (Sample sample : samples) {
                if (Math.abs(sample.magnitude() - mean) < STILL_TOLERANCE) calm++;
            }
            // Chaque mesure vote ; la confiance est la part qui s'accorde avec le verdict.
            int share = calm * 100 / samples.size();
            // Example: 40 calm readings out of 50 give share 80 and STILL at 80. 20 out of 50 give
            // 40 and IN_VEHICLE at 60. Exactly 50 goes to IN_VEHICLE at 50.
            return share > 50 ? new Detected("STILL", share) : new Detected("IN_VEHICLE", 100 - share);
        }
    }

    private void trim(long now) {
        while (!samples.isEmpty() && now - samples.peekFirst().nanos() > WINDOW_NANOS) samples.removeFirst();
        while (!steps.isEmpty() && now - steps.peekFirst() > WINDOW_NANOS) steps.removeFirst();
    }
}
