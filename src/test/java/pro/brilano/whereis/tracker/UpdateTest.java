/*
 * Tests the update check started from the main screen's update button. A StandIn server publishes
 * a version manifest and an APK, and the test points the app at it through the updateUrl
 * preference. The button's result is read from the latest toast. A newer version code leads to a
 * package-installer session whose report goes to InstallReceiver. An equal version leaves the app
 * as it is, and a file whose size or SHA-256 differs from the manifest is refused. InstallReceiver
 * is also called directly for its three kinds of status.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.await;
import static pro.brilano.whereis.tracker.StandIn.context;
import static pro.brilano.whereis.tracker.StandIn.journalHas;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The update button checks the site, downloads, verifies and installs. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * A fresh temporary folder for each test holds the APK file the server serves.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    public UpdateTest() throws ReflectiveOperationException {
        StandIn.forgetSingletons();
    }

    /** The stand-in publishes apk as the given version; the app's manifest address points at it. */
    private static StandIn site(File apk, int versionCode) throws Exception {
        // The server publishes this file with the given version code and a fixed version name; the
        // name reappears in the installing toast.
        StandIn site = new StandIn("--apk", apk.getPath(), "--version-code", String.valueOf(versionCode),
                "--version-name", "2026.12.01-0900");
        // Written straight into the app's "settings" preferences so the update check fetches its
        // manifest from this server.
        context().getSharedPreferences("settings", 0).edit()
                .putString("updateUrl", site.url + "/whereis-tracker/version.json").apply();
        return site;
    }

    private File apk() throws Exception {
        File apk = folder.newFile("whereis-tracker.apk");
        // Seven bytes; the test later rewrites this file to make it differ from what the server
        // published when it started.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 1, 2, 3});
        return apk;
    }

    private static void pressUpdate(String told) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.update).performClick();
        // Waits until the expected toast is the latest one, since the check and download run off
        // the main thread.
        await(() -> told.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // One above the installed version code, so the published version is newer and gets
        // installed.
        try (StandIn site = site(apk(), BuildConfig.VERSION_CODE + 1)) {
            pressUpdate("Installation de la version 2026.12.01-0900…");

            // Exactly one installer session was created for the downloaded file.
            assertEquals(1, context().getPackageManager().getPackageInstaller().getAllSessions().size());
            // The committed session reports to InstallReceiver (Robolectric's installer gives no status).
            List<Intent> reports = shadowOf((Application) context()).getBroadcastIntents();
            assertEquals(InstallReceiver.class.getName(), reports.get(reports.size() - 1).getComponent().getClassName());
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        try (StandIn site = site(apk(), BuildConfig.VERSION_CODE)) {
            pressUpdate("Application à jour (version " + BuildConfig.VERSION_NAME + ")");
            assertTrue(context().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void apkThatDiffersFromTheManifestIsRefused() throws Exception {
        File apk = apk();
        try (StandIn site = site(apk, BuildConfig.VERSION_CODE + 1)) {
            // Rewritten after the server started, still seven bytes but with other content, so
            // only the SHA-256 check fails.
            Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4, 9, 9, 9});
            pressUpdate("Mise à jour impossible : empreinte SHA-256 différente de celle publiée");

            // Shortened to two bytes, so the download fails the size check against the seven bytes
            // that were published.
            Files.write(apk.toPath(), new byte[]{'P', 'K'});
            pressUpdate("Mise à jour impossible : taille 2 au lieu de 7");
            assertTrue(context().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        }
    }

    @Test
    public void installerAskingTheUserStartsItsConfirmation() {
        // When the installer reports that the user must act, the receiver starts the confirmation
        // intent it carries.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new InstallReceiver().onReceive(context(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf((Application) context()).getNextStartedActivity().getAction());

        // Success is logged to the journal.
        new InstallReceiver().onReceive(context(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(journalHas("✓ Mise à jour installée"));

        // A failure is logged with the installer's status message.
        new InstallReceiver().onReceive(context(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signature différente"));
        assertTrue(journalHas("Échec de la mise à jour : signature différente"));
    }
}
