/*
 * Starts the Python server script as a child process and reads its output. The first line gives
 * the URL. Every later line is appended to points by a daemon thread, so tests can wait on its
 * size; close() ends the process. The static helpers give every test class the Robolectric
 * application context and a way to rebuild the Outbox and Journal singletons. They also provide a
 * polling wait for work done on other threads and a journal text check.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Runs stubs/whereis_server.py on a free port for one test, and what the tests share. */
final class StandIn implements AutoCloseable {
    /**
     * The base URL, taken from the server's first output line after the "listening on " prefix is
     * removed.
     */
    final String url;
    /** The points the server stored, a line each. */
    final List<String> points = Collections.synchronizedList(new ArrayList<>());
    private final Process process;

    StandIn(String... options) throws IOException {
        // Port 0 lets the operating system pick a free port, and the script reports the one it got
        // in its first line.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/whereis_server.py", "--port", "0"));
        command.addAll(List.of(options));
        // Error output is merged into standard output, so the single reader thread drains both and
        // error lines also land in points.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        url = out.readLine().replace("listening on ", "");
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) points.add(line);
            } catch (IOException ended) {
                // The server was stopped.
            }
        });
        // A daemon thread, so a reader still blocked on output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void close() {
        process.destroy();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's server settings pointed at this stand-in. */
    void use(String deviceId, String token) {
        Settings settings = new Settings(context());
        // Points the app at this server with the given device id and token. The other values are
        // fixed: intervals 30, 120 and 1800 and four flags.
        settings.save(url, deviceId, token, 30, 120, 1800, true, true, false, true);
    }

    /** Each test gets its own files: the per-process Outbox and Journal start anew. */
    static void forgetSingletons() throws ReflectiveOperationException {
        for (Class<?> type : List.of(Outbox.class, Journal.class)) {
            // Each class keeps its single instance in a private static field named instance;
            // setting it to null makes the next get() build a fresh one.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. Each round idles the main looper, so
        // callbacks that other threads posted to it actually run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /**
     * Reads the live Journal singleton, so it sees lines logged since the last forgetSingletons().
     */
    static boolean journalHas(String text) {
        return Journal.get(context()).text().contains(text);
    }
}
