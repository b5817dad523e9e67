package pro.brilano.whereis.tracker;

import android.content.Context;

/**
 * Applique l'état voulu par les réglages : suivi (service de premier plan) ou veille
 * d'arrière-plan. Un suivi déjà actif est rechargé (TrackerService.reload), pas arrêté
 * puis redémarré.
 */
final class Tracking {
    private Tracking() {}

    /**
     * The order matters: the foreground service is stopped before standby starts, and standby is
     * stopped before the foreground service starts, so both are never active together.
     */
    static void apply(Context context) {
        Settings settings = new Settings(context);
        if (!settings.enabled()) {
            BackgroundStandby.stop(context);
            TrackerService.stop(context);
            return;
        }
        if (settings.mode() == TrackingMode.STANDBY) {
            // La veille d'arrière-plan remplace le suivi : arrêt propre du premier plan.
            TrackerService.stop(context);
            BackgroundStandby.start(context);
        } else {
            BackgroundStandby.stop(context);
            // The persisted running flag decides between reload and a fresh start.
            if (Status.read(context).running()) {
                TrackerService.reload(context); // recharge sans redémarrer
            } else {
                // On failure only the Journal records it. Status is not touched, so the running
                // flag keeps its value.
                try {
                    TrackerService.start(context);
                } catch (RuntimeException exception) {
                    // Démarrage refusé depuis l'arrière-plan : journaliser et indiquer
                    // l'action à l'utilisateur plutôt que de planter.
                    Journal.get(context).error("Impossible de démarrer le suivi depuis l'arrière-plan : "
                            + exception.getMessage() + ". Ouvrir l'application.");
                }
            }
        }
    }
}
