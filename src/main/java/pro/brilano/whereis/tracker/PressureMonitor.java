package pro.brilano.whereis.tracker;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Moyenne glissante de la pression barométrique, en hPa, sur dix secondes.
 */
final class PressureMonitor implements SensorEventListener {

    /**
     * 10 s in nanoseconds, matching SensorEvent.timestamp.
     */
    private static final long WINDOW_NANOS = 10_000_000_000L;

    private record Sample(long nanos, float hPa) {}

    private final SensorManager manager;
    private final Sensor sensor;
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();

    PressureMonitor(SensorManager manager) {
        this.manager = manager;
        this.sensor = manager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    /** Faux si le téléphone n'a pas de baromètre. */
    boolean available() {
        return sensor != null;
    }

    void start(Handler handler) {
        if (sensor != null) {
            // Une mesure par seconde (période en microsecondes).
            manager.registerListener(this, sensor, 1_000_000, handler);
        }
    }

    void stop() {
        // Unregisters this listener from all sensors. The call also runs when start() registered
        // nothing.
        manager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor callbacks run on the handler's thread while average() may be called from another,
        // so both lock samples.
        synchronized (samples) {
            samples.addLast(new Sample(event.timestamp, event.values[0]));
            trim(event.timestamp);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Sans objet pour une pression.
    }

    /** Moyenne des dix dernières secondes arrondie au centième, ou {@code null} sans mesure récente. */
    Double average() {
        synchronized (samples) {
            // Trimming against the current clock ages out stale samples even when no event
            // arrives. This presumes event timestamps share the elapsed-realtime base.
            trim(SystemClock.elapsedRealtimeNanos());
            if (samples.isEmpty()) {
                return null;
            }
            double sum = 0;
            for (Sample sample : samples) {
                sum += sample.hPa();
            }
            // Example: a mean of 1013.256 gives 101325.6, rounded to 101326, returning 1013.26.
            return Math.round(sum / samples.size() * 100.0) / 100.0;
        }
    }

    private void trim(long now) {
        // A sample exactly 10 s old is kept (strict >).
        while (!samples.isEmpty() && now - samples.peekFirst().nanos() > WINDOW_NANOS) {
            samples.removeFirst();
        }
    }
}
