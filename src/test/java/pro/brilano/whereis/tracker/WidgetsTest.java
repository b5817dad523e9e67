/*
 * Robolectric tests that place the status widget and the modes widget and check what they render
 * and what a tap starts. Each test changes app state through Status or Settings, then asks the
 * shadow manager for a fresh view of the widget to see the result. The status test checks the
 * stopped and running text, the mode colour, the problem line, and that a tap opens MainActivity.
 * The modes test checks that the working mode is highlighted and that tapping another mode saves
 * it and starts the reload service.
 */
package pro.brilano.whereis.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pro.brilano.whereis.tracker.StandIn.context;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The status widget and the modes widget, placed on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * createWidget creates the provider's widget, and getViewFor builds the view from its current
     * content. That is why each test fetches the view again after changing state.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context()));

    public WidgetsTest() throws ReflectiveOperationException {
        // JUnit builds a new instance for every test, so each test starts without singletons left
        // over from the previous one.
        StandIn.forgetSingletons();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void statusWidgetShowsTheStateAndOpensTheScreen() {
        int id = widgets.createWidget(TrackerWidget.class, R.layout.widget);
        assertEquals("○ Arrêté", text(widgets.getViewFor(id), R.id.widget_state));

        Status.running(context(), true);
        Status.mode(context(), TrackingMode.NORMAL, "Choisi");
        Status.problem(context(), "Le serveur refuse l'identifiant");

        // Nothing here calls the provider directly, so the new text shows that the Status calls
        // above updated the placed widget.
        View widget = widgets.getViewFor(id);
        assertEquals("● Normal", text(widget, R.id.widget_state));
        assertEquals(TrackingMode.NORMAL.color, ((TextView) widget.findViewById(R.id.widget_state)).getCurrentTextColor());
        assertEquals("⚠ Le serveur refuse l'identifiant", text(widget, R.id.widget_detail));

        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modesWidgetHighlightsTheWorkingModeAndChoosesOnTap() {
        Settings settings = new Settings(context());
        settings.setEnabled(true);
        settings.setMode(TrackingMode.NORMAL);
        int id = widgets.createWidget(ModesWidget.class, R.layout.widget_modes);
        Status.running(context(), true);

        View widget = widgets.getViewFor(id);
        assertEquals("Whereis", text(widget, R.id.modes_title));
        // The working mode shows in white, while the other modes keep their own mode colour.
        assertEquals(0xFFFFFFFF, ((TextView) widget.findViewById(R.id.modes_normal)).getCurrentTextColor());
        assertEquals(TrackingMode.ACTIVE.color, ((TextView) widget.findViewById(R.id.modes_active)).getCurrentTextColor());

        widget.findViewById(R.id.modes_active).performClick();
        // Runs the work that the click queued on the main looper before its effects are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(TrackingMode.ACTIVE, settings.mode());
        assertEquals("pro.brilano.whereis.tracker.RELOAD",
                shadowOf((Application) context()).getNextStartedService().getAction());
        // White has moved to ACTIVE, the newly chosen mode.
        assertEquals(0xFFFFFFFF, ((TextView) widgets.getViewFor(id).findViewById(R.id.modes_active)).getCurrentTextColor());
    }
}
