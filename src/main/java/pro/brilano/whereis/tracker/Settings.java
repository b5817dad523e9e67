package pro.brilano.whereis.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Préférences du tracker : serveur, identifiant, jeton, intervalles des modes et options de la
 * source GPS.
 */
final class Settings {

	// Intervalles par défaut : actif, normal, dormance.
	static final int DEFAULT_INTERVAL_SECONDS = 30;
	/**
	 * 2 min in normal mode, and 30 min in standby.
	 */
	static final int DEFAULT_NORMAL_INTERVAL_SECONDS = 120;
	static final int DEFAULT_STANDBY_INTERVAL_SECONDS = 1800;

	static final String DEFAULT_SERVER = "https://whereis.example";

	/** Manifeste de version consulté pour les mises à jour. */
	static final String UPDATE_URL = "https://updates.example/whereis-tracker/version.json";

	private final SharedPreferences prefs;
	private final Context context;

	Settings(Context context) {
		this.context = context.getApplicationContext();
		// The application context is kept so this object can outlive the caller's context.
		this.prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	boolean enabled() {
		return prefs.getBoolean("enabled", false);
	}

	void setEnabled(boolean enabled) {
		// apply() writes in the background. A reader in the same process sees the new value at
		// once.
		prefs.edit().putBoolean("enabled", enabled).apply();
	}

	String server() {
		return prefs.getString("server", DEFAULT_SERVER);
	}

	/** Identifiant sous lequel le tracker se déclare au serveur, l'ANDROID_ID par défaut. */
	String deviceId() {
		// Any saved value wins, including the empty string that save() stores for a blank field;
		// ANDROID_ID is then no longer used.
		String saved = prefs.getString("deviceId", null);
		if (saved != null) return saved;
		return android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	String token() {
		// Empty when no token was saved.
		return prefs.getString("token", "");
	}

	/** Le mode choisi, « auto » par défaut. */
	TrackingMode mode() {
		// A missing or unrecognised stored value gives AUTO.
		return TrackingMode.parse(prefs.getString("mode", null), TrackingMode.AUTO);
	}

	void setMode(TrackingMode mode) {
		prefs.edit().putString("mode", mode.name()).apply();
	}

	int intervalSeconds() {
		return prefs.getInt("intervalSeconds", DEFAULT_INTERVAL_SECONDS);
	}

	/** Intervalle du mode normal. */
	int normalIntervalSeconds() {
		return prefs.getInt("normalIntervalSeconds", DEFAULT_NORMAL_INTERVAL_SECONDS);
	}

	/** Intervalle du mode dormance. */
	int standbyIntervalSeconds() {
		return prefs.getInt("standbyIntervalSeconds", DEFAULT_STANDBY_INTERVAL_SECONDS);
	}

	/** Intervalle d'un mode de travail : actif, normal ou dormance. */
	int intervalSeconds(TrackingMode mode) {
		return switch (mode) {
			case NORMAL -> normalIntervalSeconds();
			case STANDBY -> standbyIntervalSeconds();
			default -> intervalSeconds();
		};
	}

	/** Adresse du manifeste de version, sans réglage à l'écran. */
	String updateUrl() {
		return prefs.getString("updateUrl", UPDATE_URL);
	}

	/** GPS maintenu allumé en permanence. */
	boolean gpsAlwaysOn() {
		// Defaults to true, as fullGnssTracking and debug do.
		return prefs.getBoolean("gpsAlwaysOn", true);
	}

	/** Suivi GNSS complet. */
	boolean fullGnssTracking() {
		return prefs.getBoolean("fullGnssTracking", true);
	}

	/** Positions prises directement à la puce GPS plutôt qu'à la fusion. */
	boolean forceGpsChip() {
		return prefs.getBoolean("forceGpsChip", false);
	}

	/** Mode débogage. */
	boolean debug() {
		return prefs.getBoolean("debug", true);
	}

	/** Enregistre les réglages en un seul bloc ; l'adresse du serveur perd ses « / » finaux. */
	void save(String server, String deviceId, String token, int intervalSeconds,
			int normalIntervalSeconds, int standbyIntervalSeconds,
			boolean gpsAlwaysOn, boolean fullGnssTracking, boolean forceGpsChip, boolean debug) {
		prefs.edit()
				.putString("server", server.trim().replaceAll("/+$", ""))
				.putString("deviceId", deviceId.trim())
				.putString("token", token.trim())
				.putInt("intervalSeconds", intervalSeconds)
				.putInt("normalIntervalSeconds", normalIntervalSeconds)
				.putInt("standbyIntervalSeconds", standbyIntervalSeconds)
				// Anciennes clefs, plus utilisées.
				.remove("minAccuracyMeters")
				.remove("maxWaitSeconds")
				.putBoolean("gpsAlwaysOn", gpsAlwaysOn)
				.putBoolean("fullGnssTracking", fullGnssTracking)
				.putBoolean("forceGpsChip", forceGpsChip)
				.putBoolean("debug", debug)
				.apply();
	}
}
