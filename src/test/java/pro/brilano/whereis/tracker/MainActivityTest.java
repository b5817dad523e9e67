/*
 * Drives MainActivity under Robolectric and checks that the screen both shows and changes the
 * app's shared state. That state is Settings, Status, Journal, the started or stopped
 * TrackerService, location updates, the clipboard and permission requests. Each test first writes
 * state through the real Settings, Status and Journal classes. It then opens the activity with
 * open(), so the views are filled from that state, clicks views, and reads the state back. fresh()
 * runs before every test, so the Journal and Outbox singletons are rebuilt instead of carrying
 * entries over from an earlier test.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.context;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The main screen, started from the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built on the same application context the activity uses, so what the test writes here is
     * what the activity reads, and what the activity saves can be checked here.
     */
    private final Settings settings = new Settings(context());
    /**
     * The shadow application records services started and stopped, granted permissions and started
     * activities; the getNext... calls below consume those records in order.
     */
    private final ShadowApplication app = shadowOf((Application) context());

    @Before
    public void fresh() throws ReflectiveOperationException {
        // Without this, journal lines logged by one test would stay in the Journal singleton and
        // change the adapter counts that later tests check.
        StandIn.forgetSingletons();
    }

    private static MainActivity open() {
        // setup() takes the activity through create, start, resume and visible, so every view is
        // already populated when the test reads it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenShowsStateSettingsAndJournal() {
        // Seeds one value for each part of the screen: a chosen Normal mode with a reason, a
        // running status, a problem and one journal line. The asserts below check that each one
        // reaches its view.
        settings.setMode(TrackingMode.NORMAL);
        Status.running(context(), true);
        Status.mode(context(), TrackingMode.NORMAL, "Choisi");
        Status.problem(context(), "Serveur injoignable");
        Journal.get(context()).info("Bonjour");

        MainActivity activity = open();

        assertEquals("Version " + BuildConfig.VERSION_NAME, text(activity, R.id.version));
        // Although running was also set, the problem text takes the status line, prefixed with a
        // warning sign.
        assertEquals("⚠ Serveur injoignable", text(activity, R.id.status));
        // Only the prefix is compared because the line ends with the time the mode began, which
        // varies.
        assertTrue(text(activity, R.id.mode_current).startsWith("Mode en cours : Normal · Choisi · depuis "));
        assertTrue(((RadioButton) activity.findViewById(R.id.mode_normal)).isChecked());
        assertEquals("Une position toutes les 2 min", text(activity, R.id.mode_hint));
        assertEquals("Démarrer le suivi", text(activity, R.id.toggle));
        assertEquals(Settings.DEFAULT_SERVER, text(activity, R.id.server));
        // No interval was ever saved, so the field shows the standby value Settings returns by
        // default, 1800 seconds.
        assertEquals("1800", text(activity, R.id.standby_interval));
        assertTrue(((CheckBox) activity.findViewById(R.id.gps_always_on)).isChecked());
        ListView journal = activity.findViewById(R.id.journal);
        // Only the end is compared because each journal line carries a prefix before the logged
        // message.
        assertTrue(((String) journal.getAdapter().getItem(0)).endsWith("Bonjour"));
    }

    @Test
    public void toggleStartsAndStopsTracking() {
        MainActivity activity = open();

        // The first click stores enabled, starts TrackerService and relabels the button for
        // stopping.
        activity.findViewById(R.id.toggle).performClick();
        assertTrue(settings.enabled());
        Intent started = app.getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        assertEquals("Arrêter le suivi", text(activity, R.id.toggle));

        // The second click stores disabled and stops the same service class.
        activity.findViewById(R.id.toggle).performClick();
        assertFalse(settings.enabled());
        assertEquals(TrackerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void choosingStandbySwapsTheForegroundServiceForBackgroundUpdates() {
        // Standby registers location updates, so fine location is granted first; Settings and
        // Status then describe tracking already running in the foreground.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings.setEnabled(true);
        Status.running(context(), true);
        MainActivity activity = open();

        // Picking standby while tracking runs stops the foreground service. It replaces it with
        // exactly one location-update registration delivered by PendingIntent, and Status marks
        // tracking as background.
        activity.findViewById(R.id.mode_standby).performClick();

        assertEquals(TrackingMode.STANDBY, settings.mode());
        assertEquals(TrackerService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(Status.read(context()).background());
        LocationManager locations = context().getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(locations).getLocationUpdatePendingIntents().size());
        assertEquals("Une position toutes les 30 min, sans service de premier plan", text(activity, R.id.mode_hint));

        // Going back to Active removes that registration, clears the background flag and sends the
        // service the RELOAD action instead of a plain start.
        activity.findViewById(R.id.mode_active).performClick();

        assertEquals(TrackingMode.ACTIVE, settings.mode());
        assertFalse(Status.read(context()).background());
        assertTrue(shadowOf(locations).getLocationUpdatePendingIntents().isEmpty());
        assertEquals("pro.brilano.whereis.tracker.RELOAD", app.getNextStartedService().getAction());
    }

    @Test
    public void settingsPanelSavesTheTenFields() {
        MainActivity activity = open();
        View panel = activity.findViewById(R.id.settings_panel);
        // The same button opens the panel here and closes it at the end of the test.
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((EditText) activity.findViewById(R.id.server)).setText(" https://where.example// ");
        ((EditText) activity.findViewById(R.id.device_id)).setText("phone");
        ((EditText) activity.findViewById(R.id.token)).setText("secret");
        ((EditText) activity.findViewById(R.id.interval)).setText("10");
        ((EditText) activity.findViewById(R.id.normal_interval)).setText("60");
        ((EditText) activity.findViewById(R.id.standby_interval)).setText("600");
        ((CheckBox) activity.findViewById(R.id.force_gps_chip)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.debug)).setChecked(false);
        activity.findViewById(R.id.save).performClick();

        // The server was typed with surrounding spaces and trailing slashes; saving strips both.
        assertEquals("https://where.example", settings.server());
        assertEquals("phone", settings.deviceId());
        assertEquals("secret", settings.token());
        assertEquals(10, settings.intervalSeconds());
        assertEquals(60, settings.normalIntervalSeconds());
        assertEquals(600, settings.standbyIntervalSeconds());
        assertTrue(settings.forceGpsChip());
        assertFalse(settings.debug());

        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void blankOrNonNumericIntervalIsRefused() {
        MainActivity activity = open();
        // Tries an empty field and a non-number. device_id is changed each time, so the assert can
        // prove that nothing in the form was saved, not just the interval.
        for (String wrong : new String[]{"", "dix"}) {
            ((EditText) activity.findViewById(R.id.device_id)).setText("other");
            ((EditText) activity.findViewById(R.id.normal_interval)).setText(wrong);
            activity.findViewById(R.id.save).performClick();

            assertEquals("Intervalle invalide : un nombre de secondes est attendu", ShadowToast.getTextOfLatestToast());
            assertFalse("other".equals(settings.deviceId()));
            // 120 is the normal interval Settings returns by default, unchanged because no save
            // went through.
            assertEquals(120, settings.normalIntervalSeconds());
        }
    }

    @Test
    public void journalListsClearsAndCopies() {
        // Forty lines are logged. Last visible position 39 means the list opens scrolled to its
        // newest line, index 39 of 40.
        for (int i = 0; i < 40; i++) Journal.get(context()).info("Ligne " + i);
        MainActivity activity = open();
        ListView journal = activity.findViewById(R.id.journal);
        assertEquals(40, journal.getAdapter().getCount());
        assertEquals(39, journal.getLastVisiblePosition());

        activity.findViewById(R.id.copy).performClick();
        // The copy puts the whole journal on the clipboard, one entry per line: 40 lines here,
        // including the newest.
        String copied = context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(40, copied.split("\n").length);
        assertTrue(copied.contains("Ligne 39"));

        // Clearing empties both the list's adapter and the stored Journal.
        activity.findViewById(R.id.clear).performClick();
        assertEquals(0, journal.getAdapter().getCount());
        assertTrue(Journal.get(context()).entries().isEmpty());
    }

    @Test
    public void permissionsAreAskedAndHiddenOnceGranted() {
        MainActivity activity = open();
        Button location = activity.findViewById(R.id.permission_location);
        assertEquals(View.VISIBLE, location.getVisibility());

        // Each permission button requests its own permission; getLastRequestedPermission only
        // shows the latest request, so each is checked right after its click.
        location.performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.findViewById(R.id.permission_activity).performClick();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is made on the shadow, and the result callback is called by hand with empty
        // arrays. The activity must therefore recheck the grants itself to hide the location
        // button.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(View.GONE, location.getVisibility());
        // Once fine location is granted, the background-location button is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_background).getVisibility());

        // The battery button opens the system's battery-optimization request screen rather than a
        // permission dialog.
        activity.findViewById(R.id.permission_battery).performClick();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(context().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context().getPackageName(), true);
        // The same callback is reused to refresh the screen; with the app exempted, the battery
        // button is hidden.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.permission_battery).getVisibility());
    }
}
