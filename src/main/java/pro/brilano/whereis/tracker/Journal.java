/*
 * Keeps an in-memory list of log entries, mirrors each one to logcat and rewrites the whole list
 * as JSON in app storage after every change. A single shared instance is created lazily; its
 * constructor reloads the file, so entries survive a restart. The level methods log first and then
 * append through add, which drops the oldest entry past the limit and persists while holding the
 * instance lock.
 */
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
import org.json.JSONObject;

/**
 * Journal du tracker, affiché sur l'écran principal et copié dans logcat. Enregistré dans un
 * fichier JSON à chaque entrée, comme la file d'envoi, pour survivre à un redémarrage.
 */
final class Journal {

    private static final String FILE = "journal.json";
    private static final String TAG = "WhereisTracker";
    /** Au-delà, les plus anciennes entrées partent. */
    private static final int MAX_ENTRIES = 500;

    /**
     * time is wall-clock milliseconds from System.currentTimeMillis; level is one of info, warn,
     * error or sent.
     */
    record Entry(long time, String level, String text) {
        /** « 14:02:31 ✓ Envoyé … » : une ligne du journal. */
        String line() {
            // info, and any unknown level, gets no mark.
            String mark = switch (level) {
                case "warn" -> "⚠ ";
                case "error" -> "✗ ";
                case "sent" -> "✓ ";
                default -> "";
            };
            return Status.clock(time) + " " + mark + text;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final File file;

    private static Journal instance;

    static synchronized Journal get(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new Journal(new File(context.getApplicationContext().getFilesDir(), FILE));
        }
        return instance;
    }

    private Journal(File file) {
        this.file = file;
        if (file.exists()) {
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    entries.add(new Entry(o.getLong("time"), o.getString("level"), o.getString("text")));
                }
            } catch (IOException | JSONException e) {
                // An unreadable or corrupt file is not fatal; the next add or clear overwrites it
                // with the list in memory.
                Log.w(TAG, "journal unreadable, starting empty", e);
            }
        }
    }

    void info(String text) {
        Log.i(TAG, text);
        add("info", text);
    }

    void warn(String text) {
        Log.w(TAG, text);
        add("warn", text);
    }

    void error(String text) {
        Log.e(TAG, text);
        add("error", text);
    }

    /** Un envoi réussi. */
    void sent(String text) {
        Log.i(TAG, text);
        add("sent", text);
    }

    synchronized List<Entry> entries() {
        // Returns a copy, so callers can iterate while other threads keep adding.
        return new ArrayList<>(entries);
    }

    synchronized void clear() {
        entries.clear();
        persist();
    }

    /** Tout le journal, une entrée par ligne, pour le presse-papiers. */
    synchronized String text() {
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) text.append(entry.line()).append('\n');
        return text.toString();
    }

    private synchronized void add(String level, String text) {
        entries.add(new Entry(System.currentTimeMillis(), level, text));
        // Each add grows the list by one, so removing a single oldest entry holds it at 500 at
        // most.
        if (entries.size() > MAX_ENTRIES) entries.remove(0);
        persist();
    }

    /**
     * Not synchronized itself, because it is only called from add and clear, which already hold
     * the lock. A failed write loses only the file copy; the list in memory stays.
     */
    private void persist() {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : entries) {
                array.put(new JSONObject().put("time", entry.time()).put("level", entry.level()).put("text", entry.text()));
            }
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "journal not saved", e);
        }
    }
}
