/*
 * Main screen that turns user actions into Settings changes and then reapplies tracking.
 * Start/stop and the mode radio group write Settings, log to the Journal and call apply, which
 * runs Tracking.apply, redraws both widgets and refreshes the screen. refresh rebuilds all visible
 * state from Status, Settings, permission checks and the Journal, and runs on every resume and
 * after every permission answer. The update button checks, downloads and installs a release on a
 * worker thread, then reports back on the UI thread.
 */
package pro.brilano.whereis.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Écran principal : état du suivi, marche / arrêt, choix du mode, permissions, réglages,
 * mise à jour et journal.
 */
public final class MainActivity extends Activity {

    /** Dans l'ordre de TrackingMode.values() : auto, actif, normal, veille. */
    private static final int[] MODE_BUTTONS = {R.id.mode_auto, R.id.mode_active, R.id.mode_normal, R.id.mode_standby};

    /** Boutons de permission et ce qu'ils demandent ; la batterie se demande à part. */
    private static final int[] PERMISSION_BUTTONS = {R.id.permission_location, R.id.permission_background,
            R.id.permission_notifications, R.id.permission_activity};
    /**
     * Parallel to PERMISSION_BUTTONS: entry i lists what button i requests. refresh hides a button
     * only when every permission in its entry is granted, and location asks for fine and coarse
     * together.
     */
    private static final String[][] PERMISSIONS = {
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            {Manifest.permission.POST_NOTIFICATIONS},
            {Manifest.permission.ACTIVITY_RECOGNITION}};

    private Settings settings;
    private Journal journal;
    /**
     * Rows of the journal ListView, refilled from Journal.entries on every refresh.
     */
    private ArrayAdapter<String> journalRows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settings = new Settings(this);
        journal = Journal.get(this);
        // Starts empty; onResume fills it through refresh.
        journalRows = new ArrayAdapter<>(this, R.layout.journal_row, new ArrayList<>());
        ((ListView) findViewById(R.id.journal)).setAdapter(journalRows);
        ((TextView) findViewById(R.id.version)).setText("Version " + BuildConfig.VERSION_NAME);

        findViewById(R.id.toggle).setOnClickListener(v -> toggle());
        ((RadioGroup) findViewById(R.id.mode_group)).setOnCheckedChangeListener((group, id) -> choose(id));
        // wanted is copied into a loop-local variable so each lambda requests its own set. Request
        // code 1 is never checked, because the answer only triggers refresh.
        for (int i = 0; i < PERMISSION_BUTTONS.length; i++) {
            String[] wanted = PERMISSIONS[i];
            findViewById(PERMISSION_BUTTONS[i]).setOnClickListener(v -> requestPermissions(wanted, 1));
        }
        // Opens the system dialog for the battery exemption; the button's visibility is recomputed
        // when the activity resumes afterwards.
        findViewById(R.id.permission_battery).setOnClickListener(v -> startActivity(new Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()))));
        findViewById(R.id.update).setOnClickListener(v -> update());
        findViewById(R.id.settings_button).setOnClickListener(v -> {
            View panel = findViewById(R.id.settings_panel);
            panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        findViewById(R.id.save).setOnClickListener(v -> save());
        findViewById(R.id.clear).setOnClickListener(v -> {
            journal.clear();
            refresh();
        });
        findViewById(R.id.copy).setOnClickListener(v -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Journal", journal.text()));
            Toast.makeText(this, "Journal copié", Toast.LENGTH_SHORT).show();
        });
        // Fields are filled here and after save, not in refresh, so text being edited is not
        // overwritten on resume.
        fillSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The answer itself is ignored; refresh checks every permission again.
        refresh();
    }

    private void toggle() {
        // Flips the stored flag, not a view state, so the button label always follows Settings.
        boolean enabled = !settings.enabled();
        settings.setEnabled(enabled);
        journal.info(enabled ? "Suivi activé" : "Suivi désactivé");
        apply();
    }

    private void choose(int id) {
        // Relies on MODE_BUTTONS being in TrackingMode.values() order. The early return matters
        // because refresh calls check on the radio group, which fires this listener again; when
        // the mode is unchanged, nothing is logged or applied.
        TrackingMode chosen = TrackingMode.values()[indexOf(MODE_BUTTONS, id)];
        if (chosen == settings.mode()) return;
        settings.setMode(chosen);
        journal.info("Mode " + chosen.label + " choisi");
        apply();
    }

    /** Tracking.apply, puis les widgets et l'écran. */
    private void apply() {
        Tracking.apply(this);
        TrackerWidget.updateAll(this);
        ModesWidget.updateAll(this);
        refresh();
    }

    private void save() {
        int interval;
        int normal;
        int standby;
        try {
            // All three numbers are parsed before anything is saved, so one bad field saves
            // nothing. " 60 " is accepted after trim, but an empty field is refused.
            interval = number(R.id.interval);
            normal = number(R.id.normal_interval);
            standby = number(R.id.standby_interval);
        } catch (NumberFormatException refused) {
            Toast.makeText(this, "Intervalle invalide : un nombre de secondes est attendu", Toast.LENGTH_LONG).show();
            return;
        }
        settings.save(text(R.id.server), text(R.id.device_id), text(R.id.token), interval, normal, standby,
                checked(R.id.gps_always_on), checked(R.id.full_gnss_tracking), checked(R.id.force_gps_chip),
                checked(R.id.debug));
        journal.info("Réglages enregistrés");
        // Applies the new settings, then fillSettings shows the values as they were stored.
        Tracking.apply(this);
        fillSettings();
        refresh();
    }

    /** Vérifie la version publiée, puis télécharge et installe, hors du fil principal. */
    private void update() {
        journal.info("Recherche d'une mise à jour…");
        refresh();
        // Network work runs on a thread named update so the UI thread is never blocked;
        // Journal.add is synchronized, so logging from this thread is allowed.
        new Thread(() -> {
            String outcome;
            try {
                Updater.Release release = Updater.latest(this);
                if (!release.isNewer()) {
                    outcome = "Application à jour (version " + BuildConfig.VERSION_NAME + ")";
                    journal.info(outcome);
                } else {
                    File apk = Updater.download(this, release);
                    Updater.install(this, apk);
                    outcome = "Installation de la version " + release.versionName() + "…";
                    journal.info(outcome);
                }
            } catch (Exception failure) {
                outcome = "Mise à jour impossible : " + failure.getMessage();
                journal.error(outcome);
            }
            // outcome is assigned in several branches and so is not effectively final; this copy
            // is what the lambda can capture.
            String told = outcome;
            // Toasts and views must be touched on the UI thread.
            runOnUiThread(() -> {
                Toast.makeText(this, told, Toast.LENGTH_LONG).show();
                refresh();
            });
        }, "update").start();
    }

    /** Montre l'état actuel : statut, mode, boutons, permissions et journal. */
    private void refresh() {
        // A non-empty problem from Status replaces the summary and is prefixed with a warning
        // sign.
        Status.Snapshot status = Status.read(this);
        ((TextView) findViewById(R.id.status)).setText(status.problem().isEmpty()
                ? status.summary() : "⚠ " + status.problem());
        ((TextView) findViewById(R.id.mode_current)).setText(status.tracking()
                ? "Mode en cours : " + status.mode().label + " · " + status.modeReason()
                + " · depuis " + Status.time(status.modeSince())
                : "Suivi arrêté");
        ((Button) findViewById(R.id.toggle)).setText(settings.enabled() ? "Arrêter le suivi" : "Démarrer le suivi");

        // Checking the radio button below fires the mode listener, which returns early because the
        // mode has not changed.
        TrackingMode chosen = settings.mode();
        ((RadioGroup) findViewById(R.id.mode_group)).check(MODE_BUTTONS[chosen.ordinal()]);
        ((TextView) findViewById(R.id.mode_hint)).setText(switch (chosen) {
            // In auto mode the hint shows the interval each detected activity selects, following
            // the same mapping as follow in TrackerService.
            case AUTO -> "Selon l'activité : immobile → veille (" + every(TrackingMode.STANDBY)
                    + "), à pied → normal (" + every(TrackingMode.NORMAL)
                    + "), en véhicule → actif (" + every(TrackingMode.ACTIVE) + ")";
            case STANDBY -> "Une position toutes les " + every(chosen) + ", sans service de premier plan";
            default -> "Une position toutes les " + every(chosen);
        });

        for (int i = 0; i < PERMISSION_BUTTONS.length; i++) {
            // granted starts true and is ANDed over the whole entry, so a single missing
            // permission keeps the button visible.
            boolean granted = true;
            for (String permission : PERMISSIONS[i]) {
                granted &= checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            // Les notifications ne se demandent qu'à partir d'Android 13.
            if (PERMISSION_BUTTONS[i] == R.id.permission_notifications && Build.VERSION.SDK_INT < 33) granted = true;
            findViewById(PERMISSION_BUTTONS[i]).setVisibility(granted ? View.GONE : View.VISIBLE);
        }
        // The battery button stays visible until the app is exempt from battery optimizations.
        boolean exempt = getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
        findViewById(R.id.permission_battery).setVisibility(exempt ? View.GONE : View.VISIBLE);

        // Lines are built from a copy of the entries, so the adapter never sees the journal change
        // while it is being filled.
        List<String> lines = new ArrayList<>();
        for (Journal.Entry entry : journal.entries()) lines.add(entry.line());
        journalRows.clear();
        journalRows.addAll(lines);
    }

    private String every(TrackingMode mode) {
        return Sampler.duration(settings.intervalSeconds(mode));
    }

    private void fillSettings() {
        ((EditText) findViewById(R.id.server)).setText(settings.server());
        ((EditText) findViewById(R.id.device_id)).setText(settings.deviceId());
        ((EditText) findViewById(R.id.token)).setText(settings.token());
        ((EditText) findViewById(R.id.interval)).setText(String.valueOf(settings.intervalSeconds()));
        ((EditText) findViewById(R.id.normal_interval)).setText(String.valueOf(settings.normalIntervalSeconds()));
        ((EditText) findViewById(R.id.standby_interval)).setText(String.valueOf(settings.standbyIntervalSeconds()));
        ((CheckBox) findViewById(R.id.gps_always_on)).setChecked(settings.gpsAlwaysOn());
        ((CheckBox) findViewById(R.id.full_gnss_tracking)).setChecked(settings.fullGnssTracking());
        ((CheckBox) findViewById(R.id.force_gps_chip)).setChecked(settings.forceGpsChip());
        ((CheckBox) findViewById(R.id.debug)).setChecked(settings.debug());
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private int number(int id) {
        // Throws NumberFormatException on empty or non-numeric text, and save catches it.
        return Integer.parseInt(text(id).trim());
    }

    private boolean checked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    /**
     * Precondition: id must be one of ids.
     */
    private static int indexOf(int[] ids, int id) {
        int i = 0;
        while (ids[i] != id) i++;
        return i;
    }
}
