/*
 * Lists the tracking modes, each with its label, an opaque ARGB colour and a chip drawable, for
 * the widgets to use. parse() matches stored names exactly and case-sensitively, so null, "normal"
 * or any unknown string returns the fallback.
 */
package pro.brilano.whereis.tracker;

/** Mode de suivi, avec son libellé, sa couleur et sa pastille. */
enum TrackingMode {
    AUTO("Auto", 0xFF9333EA, R.drawable.mode_chip_off),
    ACTIVE("Actif", 0xFFDC2626, R.drawable.mode_chip_active),
    NORMAL("Normal", 0xFF16A34A, R.drawable.mode_chip_normal),
    STANDBY("Veille", 0xFF2563EB, R.drawable.mode_chip_standby);

    final String label;
    final int color;
    final int chip;

    TrackingMode(String label, int color, int chip) {
        this.label = label;
        this.color = color;
        this.chip = chip;
    }

    static TrackingMode parse(String name, TrackingMode fallback) {
        for (TrackingMode mode : values()) {
            if (mode.name().equals(name)) return mode;
        }
        return fallback;
    }
}
