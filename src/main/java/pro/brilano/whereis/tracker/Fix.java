package pro.brilano.whereis.tracker;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location sample. Optional fields are null when the value is absent.
 */
public record Fix(
        double latitude,
        double longitude,
        double accuracy,
        long timeSeconds,
        /** Height above the WGS84 ellipsoid. */
        Double altitude,
        /** Height above mean sea level. Requires API 34; below that it is absent. */
        Double altitudeMsl,
        /** Vertical accuracy of {@link #altitude}, in meters. */
        Double altitudeAccuracy,
        Double speed,
        Double speedAccuracy,
        Double bearing,
        /** Air pressure reading, or null. */
        Double pressure,
        double battery,
        Integer satellites,
        /** Satellites in view, as opposed to {@link #satellites}. */
        Integer satellitesVisible,
        String source,
        /** Motion state that coincided with the fix, or null when none was detected. */
        String activity,
        /** Confidence in {@link #activity}; null when no activity was detected. */
        Integer activityConfidence,
        String debug) {

    /**
     * Build a fix from a platform {@link Location}.
     */
    static Fix of(Location location, double battery, Double pressure, int satellites, int inView,
                  String source, ActivityMonitor.Detected activity) {
        // getMslAltitudeMeters needs API 34.
        Double altitudeMsl = Build.VERSION.SDK_INT >= 34 && location.hasMslAltitude()
                ? location.getMslAltitudeMeters() : null;
        // Integer division drops the milliseconds, e.g. 1700000000999 ms becomes 1700000000 s.
        return new Fix(
                location.getLatitude(),
                location.getLongitude(),
                // A missing accuracy is treated as enormous rather than unknown.
                location.hasAccuracy() ? location.getAccuracy() : 9999f,
                location.getTime() / 1000L,
                location.hasAltitude() ? location.getAltitude() : null,
                altitudeMsl,
                location.hasVerticalAccuracy() ? (double) location.getVerticalAccuracyMeters() : null,
                location.hasSpeed() ? (double) location.getSpeed() : null,
                location.hasSpeedAccuracy() ? (double) location.getSpeedAccuracyMetersPerSecond() : null,
                location.hasBearing() ? (double) location.getBearing() : null,
                pressure,
                battery,
                satellites,
                inView,
                source,
                activity != null ? activity.type() : null,
                activity != null ? activity.confidence() : null,
                extras(location));
    }

    /**
     * The location's extras as a JSON string, each value cut to 80 characters, or null when
     * there are none or they cannot be read.
     */
    private static String extras(Location location) {
        Bundle extras = location.getExtras();
        if (extras == null || extras.isEmpty()) {
            return null;
        }
        try {
            JSONObject copy = new JSONObject();
            for (String key : extras.keySet()) {
                String value = String.valueOf(extras.get(key));
                // A null value is stored as the text "null".
                copy.put(key, value.length() > 80 ? value.substring(0, 80) : value);
            }
            // Wrapping under "extras" keeps the result a JSON object, as toJson requires of the
            // debug field.
            return new JSONObject().put("extras", copy).toString();
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Attach debug metadata, returning a copy. */
    Fix withDebug(JSONObject meta) {
        // This replaces the debug field entirely, so any extras captured by of are lost; a null
        // meta clears it.
        return new Fix(latitude, longitude, accuracy, timeSeconds, altitude, altitudeMsl,
                altitudeAccuracy, speed, speedAccuracy, bearing, pressure, battery,
                satellites, satellitesVisible, source, activity, activityConfidence,
                meta == null ? null : meta.toString());
    }

    /** Same fix with a different MSL altitude. */
    Fix withAltitudeMsl(Double msl) {
        return new Fix(latitude, longitude, accuracy, timeSeconds, altitude, msl,
                altitudeAccuracy, speed, speedAccuracy, bearing, pressure, battery,
                satellites, satellitesVisible, source, activity, activityConfidence, debug);
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject()
                .put("lat", latitude)
                .put("lon", longitude)
                .put("acc", accuracy)
                .put("time", timeSeconds)
                .put("batt", battery);
        putOptional(o, "alt", altitude);
        putOptional(o, "altMsl", altitudeMsl);
        putOptional(o, "altAcc", altitudeAccuracy);
        putOptional(o, "spd", speed);
        putOptional(o, "spdAcc", speedAccuracy);
        putOptional(o, "brg", bearing);
        putOptional(o, "press", pressure);
        if (satellites != null) o.put("sats", satellites);
        if (satellitesVisible != null) o.put("satsVis", satellitesVisible);
        if (source != null) o.put("src", source);
        // A confidence is written only together with its activity, so a confidence without an
        // activity is lost.
        if (activity != null) {
            o.put("act", activity);
            if (activityConfidence != null) {
                o.put("actConf", activityConfidence);
            }
        }
        // Re-parsing nests the debug data as a JSON object rather than a quoted string, which
        // fromJson expects. A debug string that is not valid JSON makes toJson throw.
        if (debug != null) o.put("debug", new JSONObject(debug));
        return o;
    }

    /**
     * lat, lon, acc and time are required and throw when missing; batt defaults to 0. Present but
     * non-numeric sats, satsVis or actConf read as 0.
     */
    static Fix fromJson(JSONObject o) throws JSONException {
        // Only an object under "debug" survives; any other type there reads as no debug data.
        JSONObject debug = o.optJSONObject("debug");
        return new Fix(
                o.getDouble("lat"),
                o.getDouble("lon"),
                o.getDouble("acc"),
                o.getLong("time"),
                optional(o, "alt"),
                optional(o, "altMsl"),
                optional(o, "altAcc"),
                optional(o, "spd"),
                optional(o, "spdAcc"),
                optional(o, "brg"),
                optional(o, "press"),
                o.optDouble("batt", 0),
                o.has("sats") ? o.optInt("sats") : null,
                o.has("satsVis") ? o.optInt("satsVis") : null,
                o.has("src") ? o.optString("src") : null,
                o.has("act") ? o.optString("act") : null,
                o.has("actConf") ? o.optInt("actConf") : null,
                debug != null ? debug.toString() : null);
    }

    /**
     * Puts the value only when it is present and finite; absent means absent.
     */
    private static void putOptional(JSONObject o, String key, Double value) throws JSONException {
        // JSONObject rejects NaN and infinite numbers with a JSONException, so such values are
        // dropped instead of failing the whole fix.
        if (value != null && Double.isFinite(value)) {
            o.put(key, value);
        }
    }

    /** Null when the key is absent or explicitly null. */
    private static Double optional(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key)) {
            return null;
        }
        // A value that is present but not numeric comes back as NaN, which putOptional later
        // leaves out.
        return o.optDouble(key);
    }
}
