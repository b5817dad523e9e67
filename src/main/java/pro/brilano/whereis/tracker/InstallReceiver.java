/*
 * Reacts to the status broadcast of a package installer session. It brings up the system
 * confirmation screen when the user must approve the install; otherwise it records success or
 * failure in the Journal.
 */
package pro.brilano.whereis.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Résultat de la session d'installation ouverte par Updater.install. */
public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it lands in the error branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Journal journal = Journal.get(context);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android demande la confirmation de l'utilisateur : on lui montre son écran.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            journal.info("Mise à jour : confirmation demandée");
            // NEW_TASK is needed because a receiver context has no activity task to start into.
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            journal.sent("Mise à jour installée");
        } else {
            journal.error("Échec de la mise à jour : " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    + " (statut " + status + ")");
        }
    }
}
