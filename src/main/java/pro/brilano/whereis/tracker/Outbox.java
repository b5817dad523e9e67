package pro.brilano.whereis.tracker;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Positions gardées en attente d'envoi, enregistrées dans un fichier JSON à chaque changement.
 */
final class Outbox {

    private static final String FILE = "outbox.json";

    private final List<Fix> fixes = new ArrayList<>();
    private final File file;

    /**
     * There is one instance per process, created lazily under the class lock in get().
     */
    private static Outbox instance;

    static synchronized Outbox get(Context context) {
        if (instance == null) {
            // The application context is used so the singleton never holds on to a caller's
            // activity context.
            instance = new Outbox(new File(context.getApplicationContext().getFilesDir(), FILE));
        }
        return instance;
    }

    private Outbox(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                // The file is not rewritten here, so unreadable content stays on disk until the
                // next change overwrites it.
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    fixes.add(Fix.fromJson(array.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                // Fichier illisible : on repart avec ce qui a pu être lu.
                Log.w("WhereisTracker", "outbox unreadable, starting empty", e);
            }
        }
    }

    synchronized void add(Fix fix) {
        fixes.add(fix);
        persist();
    }

    synchronized void addAll(List<Fix> more) {
        fixes.addAll(more);
        persist();
    }

    /** La plus ancienne, celle qui partira la première. */
    synchronized Fix peek() {
        return fixes.isEmpty() ? null : fixes.get(0);
    }

    synchronized List<Fix> peek(int max) {
        // This returns a copy, so callers can iterate while the outbox changes. max must not be
        // negative, or subList throws. A max larger than the size returns everything.
        return new ArrayList<>(fixes.subList(0, Math.min(max, fixes.size())));
    }

    /** Retire une position, et garde le fichier à jour au fil de l'eau. */
    synchronized void remove(Fix fix) {
        // This removes by equals and drops only the first match. Nothing is written when the fix
        // was absent.
        if (fixes.remove(fix)) {
            persist();
        }
    }

    synchronized void removeAll(List<Fix> sent) {
        boolean changed = false;
        for (Fix fix : sent) {
            // The non-short-circuit |= makes every fix get removed, even after the first success.
            changed |= fixes.remove(fix);
        }
        if (changed) {
            persist();
        }
    }

    synchronized int size() {
        return fixes.size();
    }

    /**
     * Rewrites the whole list on each change. Callers already hold the instance lock.
     */
    private void persist() {
        JSONArray array = new JSONArray();
        try {
            for (Fix fix : fixes) {
                array.put(fix.toJson());
            }
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Échec d'écriture : on ne crashe pas le tracker, la liste en mémoire reste.
            Log.w("WhereisTracker", "outbox not saved", e);
        }
    }
}
