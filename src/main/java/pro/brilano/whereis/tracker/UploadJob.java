/*
 * JobScheduler service that empties the Outbox in batches of up to 100 on a background thread
 * whenever any network is available. schedule() registers the job under a fixed id. send() repeats
 * peek, upload and then remove, until the queue is empty or an outcome ends the run. Its boolean
 * result decides whether jobFinished asks Android to try again with backoff.
 */
package pro.brilano.whereis.tracker;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;
import java.util.Locale;

/** Tâche planifiée Android : envoie la file quand le réseau est disponible. */
public final class UploadJob extends JobService {
    /**
     * Because the id is fixed, calling schedule() again replaces the pending job instead of adding
     * a second one.
     */
    private static final int JOB_ID = 42;
    private static final int BATCH_SIZE = 100;

    /**
     * volatile lets onStopJob, which runs on the main thread, see the thread started in
     * onStartJob.
     */
    private volatile Thread worker;

    static void schedule(Context context) {
        // Exponential backoff starting at 30 s spaces retries at about 30 s, 60 s, 120 s and so
        // on, once send() returns false.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, UploadJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // jobFinished's second argument means "reschedule", so a run that completes (send()
        // returns true) does not ask to be rescheduled, and a failed one does.
        worker = new Thread(() -> jobFinished(params, !send()), "upload");
        worker.start();
        return true; // terminé depuis le thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread current = worker;
        // Interrupts the worker. Returning true asks the system to run the job again later.
        if (current != null) current.interrupt();
        return true; // réessayer plus tard
    }

    private boolean send() {
        Settings settings = new Settings(this);
        Outbox outbox = Outbox.get(this);
        Journal journal = Journal.get(this);
        Uploader uploader = new Uploader();
        while (true) {
            // peek leaves the fixes in the queue. They are removed only after the server's answer
            // is known, so a run that stops in the middle of a send keeps them.
            List<Fix> batch = outbox.peek(BATCH_SIZE);
            if (batch.isEmpty()) return true;
            Uploader.Result result = uploader.sendBatch(batch, settings.server(),
                    settings.deviceId(), settings.token(), null);
            // The last element of the batch is used for the status timestamp and for a one-fix
            // journal message. timeSeconds is multiplied by 1000L to get the millisecond value
            // that clock() expects.
            Fix newest = batch.get(batch.size() - 1);
            String what = batch.size() == 1
                    ? "la position mesurée à " + Status.clock(newest.timeSeconds() * 1000L)
                    : batch.size() + " positions";
            switch (result.outcome()) {
                // After success the loop goes on to the next batch. Status.sent also clears any
                // stored problem.
                case OK -> {
                    outbox.removeAll(batch);
                    Status.sent(this, newest);
                    journal.sent(String.format(Locale.FRANCE,
                            "Envoyé %s : serveur OK en %d ms (tâche système)", what, result.millis()));
                }
                // A permanent rejection discards only this batch. The loop keeps going with the
                // rest of the queue.
                case REJECTED -> {
                    outbox.removeAll(batch);
                    journal.error("Le serveur refuse définitivement " + what
                            + " (HTTP " + result.status() + ") : abandonné");
                }
                // The fixes stay queued, but returning true ends the job without a reschedule, so
                // they wait for the next schedule() call. The problem appears on the widget.
                case REFUSED -> {
                    Status.problem(this, "Le serveur refuse l'identifiant « " + settings.deviceId() + " » (HTTP " + result.status() + ")");
                    journal.error("Le serveur refuse l'identifiant « " + settings.deviceId() + " » : positions gardées");
                    return true;
                }
                // The batch stays queued. Returning false makes jobFinished request a reschedule
                // with the backoff set in schedule().
                case NOT_FOUND, RETRY -> {
                    journal.warn("Échec d'envoi de " + what + " : "
                            + (result.status() > 0 ? "HTTP " + result.status() : result.detail())
                            + ". Nouvel essai par Android plus tard");
                    return false; // JobScheduler reprogramme avec son backoff
                }
            }
        }
    }
}
