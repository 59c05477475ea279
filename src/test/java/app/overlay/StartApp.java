/*
 * Runs the app once for show. It grants overlay permission through the settings round trip, goes
 * online, and sends one offer built from system properties. It then prints where each overlay
 * window sits and what it shows, clicks Accept, and prints the action that MainActivity kept.
 */
package app.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start example, run by the README's start command (not by the plain test command): the app
 * under Robolectric, with the Dart side's calls played from here. The offer is read from the
 * system properties offer.FIELD=value, named as OfferData's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() {
        Dart dart = new Dart();
        Map<String, Object> offer = new HashMap<>();
        System.getProperties().forEach((key, value) -> {
            if (key.toString().startsWith("offer.")) {
                // substring(6) strips the "offer." prefix, so -Doffer.tripId=T-7 becomes the key
                // tripId, with the value as a string.
                offer.put(key.toString().substring(6), value);
            }
        });

        Dart.Answer permission = dart.overlay("requestPermission", null);
        ShadowActivity.IntentForResult settings = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The permission is granted before the settings result is delivered, so requestPermission
        // answers true.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(dart.activity).receiveResult(settings.intent, 0, null);
        System.out.println("requestPermission -> " + permission.said);
        System.out.println("setOnline -> " + dart.overlay("setOnline", Map.of("online", true)).said);
        System.out.println("showOffer " + offer + " -> " + dart.overlay("showOffer", offer).said);
        for (View window : Dart.windows(dart.service())) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // Windows are told apart by identity with the service's bubble.
            System.out.println((window == dart.service().bubble ? "bubble" : "offer panel") + " window at " + params.x + "," + params.y
                + " shows " + Dart.texts(window));
        }
        View panel = dart.service().offerPanel;
        // Without a tripId there is no panel, so nothing is clicked.
        if (panel != null) {
            panel.findViewById(com.movenoww.movenoww_driver.R.id.accept).performClick();
            dart.deliver();
            System.out.println("accept clicked");
        }
        System.out.println("getPendingAction -> " + dart.overlay("getPendingAction", null).said);
    }
}
