package pro.brilano.whereis.tracker;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Choisit ce qui vaut d'être envoyé, à l'intervalle utilisateur.
 *
 * <p>Les positions reçues s'accumulent dans une fenêtre. À sa fermeture, la meilleure part, avec
 * celles dont la précision tient dans {@link #RELATIVE_ACCURACY} fois la sienne et qui ne
 * supposent pas un saut impossible depuis le dernier point gardé. Une seule position est gardée
 * par seconde.</p>
 */
final class Sampler {

	/** Tolérance sur la précision, relative à la meilleure position de la fenêtre. */
	static final double RELATIVE_ACCURACY = 1.2;

	/** Bornes (m) de l'histogramme des précisions reçues ; une case de plus pour le reste. */
	private static final double[] BUCKETS = {5, 10, 20, 50};

	private final List<Fix> window = new ArrayList<>();

	private long windowStart;
	private Fix best;

	/** Dernière position envoyée, ancre du contrôle des sauts. */
	private Fix lastKept;

	/** Positions venues directement de la puce GPS dans la fenêtre. */
	private int fromChip;

	/** Source de la meilleure position : puce GPS ou fusion. */
	private boolean bestFromChip;
	/** La pire précision vue dans la fenêtre. */
	private double worstAccuracy;
	/**
	 * Cells are ≤5, ≤10, ≤20, ≤50 and >50 m. Example: 12 m goes in cell 2, and exactly 5 m in cell
	 * 0.
	 */
	private final int[] histogram = new int[BUCKETS.length + 1];

	/** Dernier rapport du silence, pour ne pas le répéter plus d'une fois par minute. */
	private long lastEmptyReport;

	/**
	 * intervalSeconds is in seconds, while every now is in milliseconds.
	 */
	Sampler(int intervalSeconds, long now) {
		this.intervalSeconds = intervalSeconds;
		reset(now);
	}

	/** Enregistre une position brute : elle informe le choix, elle ne part pas d'elle-même. */
	void offer(Fix fix, long now, boolean fromGps) {
		window.add(fix);
		if (fromGps) fromChip++;
		worstAccuracy = Math.max(worstAccuracy, fix.accuracy());
		int bucket = 0;
		while (bucket < BUCKETS.length && fix.accuracy() > BUCKETS[bucket]) bucket++;
		histogram[bucket]++;
		// Seule la précision juge ; à égalité, la plus récente l'emporte.
		if (best == null || fix.accuracy() <= best.accuracy()) {
			best = fix;
			bestFromChip = fromGps;
		}
	}

	private final int intervalSeconds;

	/**
	 * Les points à envoyer à la fin de la fenêtre, le cas échéant.
	 *
	 * @param gps l'option « GPS toujours allumé », reportée dans les informations de débogage.
	 */
	Pick evaluate(long now, boolean gps, Consumer<String> log) {
		// Milliseconds are truncated to whole seconds. A 29.9 s window is still under a 30 s
		// interval.
		long age = (now - windowStart) / 1000;
		if (age < intervalSeconds) return null;
		if (best == null) {
			// Pas de position : on le dit au journal, au plus une fois par minute.
			if (now - lastEmptyReport >= 60_000) {
				lastEmptyReport = now;
				log.accept("Aucune position reçue depuis " + duration(age) + " : rien à envoyer (GPS coupé ou pas de signal ?)");
			}
			return null;
		}

		// Example: best at ±8 m admits fixes up to ±9.6 m.
		double allowed = best.accuracy() * RELATIVE_ACCURACY;

		// Dans l'ordre des mesures, pas dans celui des arrivées.
		List<Fix> chronological = new ArrayList<>(window);
		chronological.sort(Comparator.comparingLong(Fix::timeSeconds));

		List<Fix> sent = new ArrayList<>();
		// The jump check starts from the last point sent by the previous window. On the first
		// window it is null and no jump is rejected.
		Fix landed = lastKept;
		int notWanted = 0;
		int jumps = 0;
		for (Fix fix : chronological) {
			// This is an identity test. The best fix bypasses both filters, so it is always kept.
			boolean bestOfTheBest = fix == best;
			if (!bestOfTheBest && fix.accuracy() > allowed) { notWanted++; continue; }
			// The best fix becomes the new anchor even if it was unreachable from the previous
			// one.
			if (!bestOfTheBest && landed != null && !reachable(landed, fix)) { jumps++; continue; }
			Fix tail = sent.isEmpty() ? null : sent.get(sent.size() - 1);
			// Sorting puts same-second fixes next to each other, so comparing with the tail is
			// enough.
			if (tail != null && tail.timeSeconds() == fix.timeSeconds()) {
				// Même seconde que la précédente gardée : une seule reste, la meilleure de la
				// fenêtre si elle y est, sinon la plus précise.
				if (tail != best && (bestOfTheBest || tail.accuracy() > fix.accuracy())) {
					sent.remove(sent.size() - 1);
					sent.add(fix);
					landed = fix;
				}
			} else {
				sent.add(fix);
				landed = fix;
			}
		}

		StringBuilder line = new StringBuilder(String.format(Locale.FRANCE,
				"%s : %d positions reçues (±%.0f à ±%.0f m), meilleure ±%.1f m mesurée à %s → %d envoyée%s (jusqu'à ±%.1f m)",
				duration(age), window.size(), best.accuracy(), worstAccuracy, best.accuracy(),
				Status.clock(best.timeSeconds() * 1000), sent.size(), sent.size() > 1 ? "s" : "",
				allowed));
		// Ce qui a été écarté, s'il y en a.
		if (notWanted > 0) line.append(", ").append(notWanted).append(" moins précise").append(notWanted > 1 ? "s" : "");
		if (jumps > 0) line.append(", ").append(jumps).append(" saut").append(jumps > 1 ? "s" : "").append(" impossible").append(jumps > 1 ? "s" : "");
		// Les informations de débogage ne sont attachées qu'à la meilleure position.
		Fix fix = best.withDebug(debug(now, gps, sent.size(), notWanted, jumps));
		List<Fix> batch = new ArrayList<>(sent.size());
		// Only the best fix carries debug data; the others have theirs cleared.
		for (Fix point : sent) batch.add(point == best ? fix : point.withDebug(null));
		// sent always holds the best fix, so it is never empty here.
		lastKept = sent.get(sent.size() - 1);
		reset(now);
		return new Pick(batch, fix, line.toString());
	}

	/**
	 * Le déplacement entre les deux points tient-il à la plus grande vitesse annoncée (incertitude
	 * comprise), aux précisions près ? Sans vitesse d'aucun côté, on ne peut rien conclure.
	 */
	private static boolean reachable(Fix from, Fix to) {
		Double speed = maxSpeed(from, to);
		if (speed == null) return true;
		float[] metres = new float[1];
		Location.distanceBetween(from.latitude(), from.longitude(), to.latitude(), to.longitude(), metres);
		// A minimum of 1 s. Example: 10 m/s ±2 over 5 s with accuracies 8 m and 10 m allows up to
		// 12×5+18 = 78 m.
		long seconds = Math.max(1, Math.abs(to.timeSeconds() - from.timeSeconds()));
		return metres[0] <= speed * seconds + from.accuracy() + to.accuracy();
	}

	private static Double maxSpeed(Fix a, Fix b) {
		Double best = null;
		for (Fix fix : new Fix[]{a, b}) {
			if (fix.speed() == null) continue;
			// The reported speed plus its uncertainty, the larger of the two fixes.
			double possible = fix.speed() + (fix.speedAccuracy() == null ? 0 : fix.speedAccuracy());
			best = best == null ? possible : Math.max(best, possible);
		}
		return best;
	}

	private JSONObject debug(long now, boolean gps, int sent, int notWanted, int jumps) {
		try {
			// Extends a copy of the best fix's own debug object. A JSON failure yields null debug.
			JSONObject object = best.debug() == null ? new JSONObject() : new JSONObject(best.debug());
			JSONArray distribution = new JSONArray();
			for (int count : histogram) distribution.put(count);
			return object
					.put("windowMs", now - windowStart)
					.put("received", window.size())
					.put("receivedFromChip", fromChip)
					.put("bestSource", bestFromChip ? "chip" : "fused")
					.put("bestAcc", best.accuracy())
					.put("worstAcc", worstAccuracy)
					.put("accHistogram", distribution)
					.put("kept", sent)
					.put("droppedLessPrecise", notWanted)
					.put("droppedJumps", jumps)
					.put("relativeAccuracy", RELATIVE_ACCURACY)
					.put("gpsAlwaysOn", gps)
					.put("interval", intervalSeconds);
		} catch (JSONException e) {
			return null;
		}
	}

	private void reset(long now) {
		windowStart = now;
		window.clear();
		best = null;
		fromChip = 0;
		bestFromChip = false;
		worstAccuracy = 0;
		Arrays.fill(histogram, 0);
		// Clearing this after a sent window lets the next empty report go out at once.
		lastEmptyReport = 0;
	}

	/** Ce que la fenêtre a décidé, et pourquoi - la phrase part au journal. */
	record Pick(List<Fix> fixes, Fix best, String explanation) {}

	/** « 30 s », « 2 min » : le journal reste lisible d'un coup d'oeil. */
	static String duration(long seconds) {
		// 45 gives "45 s", 120 gives "2 min", and 150 gives "2 min 30 s".
		if (seconds < 60) return seconds + " s";
		long rest = seconds % 60;
		return rest == 0 ? (seconds / 60) + " min" : (seconds / 60) + " min " + rest + " s";
	}
}
