/*
 * Self-update in three steps that must be chained by the caller. latest() fetches the JSON
 * manifest from the URL in Settings and returns a Release. download() takes that Release, saves
 * the APK to the cache and rejects it if the size or SHA-256 does not match the manifest.
 * install() streams the verified file into a PackageInstaller session, whose result is delivered
 * to InstallReceiver. Every network or check failure is reported as an IOException, or a
 * JSONException for a malformed manifest.
 */
package pro.brilano.whereis.tracker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mise à jour depuis le site : interroge le manifeste public version.json, télécharge
 * l'APK, vérifie sa taille et son empreinte, puis demande l'installation système.
 */
final class Updater {
    /**
     * The fields map directly to the manifest keys versionCode, versionName, apk (already resolved
     * to an absolute URL), size and sha256.
     */
    record Release(int versionCode, String versionName, String apkUrl, long size, String sha256) {
        boolean isNewer() {
            // Only a strictly higher code counts, so a manifest with the same version as the
            // running build gives false.
            return versionCode > BuildConfig.VERSION_CODE;
        }
    }

    private Updater() {}

    static Release latest(Context context) throws IOException, JSONException {
        String manifestUrl = new Settings(context).updateUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(manifestUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            // getResponseCode() sends the request. A 404 gets its own message, and any other
            // status besides 200 fails.
            int code = connection.getResponseCode();
            if (code == 404) {
                throw new IOException("aucune version publiée (" + manifestUrl
                        + " absent : publier depuis l'App Manager en mode site)");
            }
            if (code != 200) {
                throw new IOException("HTTP " + code + " sur " + manifestUrl);
            }
            JSONObject manifest = new JSONObject(Uploader.read(connection.getInputStream()));
            // L'URL de l'APK est relative à l'emplacement du manifeste.
            String apk = new URL(new URL(manifestUrl), manifest.getString("apk")).toString();
            return new Release(manifest.getInt("versionCode"), manifest.getString("versionName"),
                    apk, manifest.getLong("size"), manifest.getString("sha256"));
        } finally {
            // The connection is released in finally, so it is closed even when the status check or
            // JSON parsing throws.
            connection.disconnect();
        }
    }

    static File download(Context context, Release release) throws IOException {
        // The same cache file name is used every time, so each download overwrites the previous
        // one.
        File target = new File(context.getCacheDir(), "update.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(release.apkUrl()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " sur " + release.apkUrl());
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;
                // read() returns -1 at the end of the stream, which ends the loop. With a
                // non-empty buffer it never returns 0.
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
        // The cheap length check runs before hashing. On either mismatch the file is left in the
        // cache and an exception is thrown instead of returning it.
        if (target.length() != release.size()) {
            throw new IOException("taille " + target.length() + " au lieu de " + release.size());
        }
        // sha256() returns lowercase hex, so the comparison ignores case in case the manifest uses
        // uppercase.
        if (!sha256(target).equalsIgnoreCase(release.sha256())) {
            throw new IOException("empreinte SHA-256 différente de celle publiée");
        }
        return target;
    }

    /** Session d'installation système, sans confirmation demandée à partir d'Android 12. */
    static void install(Context context, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Setting the package name limits the session to an update of this app's own package.
        params.setAppPackageName(context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        // The session id also serves as the broadcast request code, so each session gets its own
        // PendingIntent.
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("update.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                // fsync flushes the written bytes to storage before the stream is closed and the
                // session is committed.
                session.fsync(output);
            }
            Intent result = new Intent(context, InstallReceiver.class);
            // commit() returns at once and the installer's outcome arrives later at
            // InstallReceiver. FLAG_MUTABLE lets the installer add its status extras to the
            // Intent.
            session.commit(PendingIntent.getBroadcast(context, id, result,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
        }
    }

    /**
     * Produces a 64-character lowercase hex digest. A missing algorithm is wrapped in IOException
     * so that callers deal with only one exception type.
     */
    private static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte hashed : digest.digest()) {
                // %02x zero-pads and treats a byte as unsigned, so 0x0A becomes "0a" and (byte) -1
                // becomes "ff".
                hex.append(String.format("%02x", hashed));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }
}
