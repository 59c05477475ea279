/*
 * Checks DriverOverlayService end to end through the overlay channel. Every test starts online
 * with the overlay permission granted, so the service runs and shows its bubble. Offers are sent
 * as showOffer maps, and the resulting pendingOffer, panel texts and window list are compared.
 * Buttons are clicked and touches dispatched on the real views, and the main looper's clock is
 * advanced to reach an expiry.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.movenoww.movenoww_driver.DriverOverlayService;
import com.movenoww.movenoww_driver.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import util.OverlayUtils;

@RunWith(RobolectricTestRunner.class)
public class DriverOverlayServiceTest {
    private final Dart dart = new Dart();

    @Before
    public void goOnline() {
        // Without the permission, setOnline would stop the service instead of starting it.
        ShadowSettings.setCanDrawOverlays(true);
        dart.overlay("setOnline", Map.of("online", true));
    }

    private DriverOverlayService showOffer(long expiresAtMillis) {
        // Values keep their Java types: a double fare, an int distance and ETA, and a long expiry.
        // tripDistanceKm is put separately because Map.of rejects null values.
        Map<String, Object> offer = new HashMap<>(Map.of("tripId", "T-7", "serviceLabel", "Comfort", "currency", "EGP",
            "fare", 85.5, "pickupAddress", "12 Nile St", "dropoffAddress", "Airport T2", "pickupDistanceMeters", 450,
            "etaMinutes", 4, "paymentMethod", "Cash", "expiresAtMillis", expiresAtMillis));
        offer.put("tripDistanceKm", null);
        assertEquals("true", dart.overlay("showOffer", offer).said);
        return dart.service();
    }

    private void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void showOfferBuildsTheOfferAndShowsItsPanel() {
        DriverOverlayService service = showOffer(0);
        // The int 450 comes back as the Double 450.0, and the null trip distance stays null, so
        // its line is missing from the texts below.
        assertEquals(new OfferData("T-7", "Comfort", "EGP", 85.5, "12 Nile St", "Airport T2", 450.0, null, 4, "Cash", 0),
            service.pendingOffer);
        assertEquals(List.of("Comfort", "EGP 85.50", "Pickup: 12 Nile St", "Dropoff: Airport T2", "450 m to pickup",
            "ETA: 4 min", "Cash", "Accept", "Open", "Dismiss"), Dart.texts(service.offerPanel));
        // The bubble was added first, so it comes before the panel.
        assertEquals(List.of(service.bubble, service.offerPanel), Dart.windows(service));
    }

    @Test
    public void anOfferWithoutTripIdShowsNothing() {
        DriverOverlayService service = dart.service();
        // Neither a map without tripId nor arguments that are not a map give an offer; only the
        // bubble window remains.
        dart.overlay("showOffer", Map.of("serviceLabel", "Comfort"));
        dart.overlay("showOffer", "not a map");
        assertNull(service.pendingOffer);
        assertEquals(List.of(service.bubble), Dart.windows(service));
    }

    @Test
    public void acceptAndOpenReachMainActivityOnce() {
        showOffer(0).offerPanel.findViewById(R.id.accept).performClick();
        dart.deliver();
        assertEquals(Map.of("action", "acceptOffer", "tripId", "T-7"), dart.overlay("getPendingAction", null).value);
        // The second read gives null, because the pending action is handed out only once.
        assertNull(dart.overlay("getPendingAction", null).value);

        dart.service().offerPanel.findViewById(R.id.open).performClick();
        dart.deliver();
        assertEquals(Map.of("action", "openOffer", "tripId", "T-7"), dart.overlay("getPendingAction", null).value);
    }

    @Test
    public void dismissHideOfferAndExpiryRemoveThePanel() {
        DriverOverlayService service = showOffer(0);
        // Dismiss clears the offer itself, not only its panel.
        service.offerPanel.findViewById(R.id.dismiss).performClick();
        assertNull(service.pendingOffer);
        assertEquals(List.of(service.bubble), Dart.windows(service));

        showOffer(0);
        dart.overlay("hideOffer", null);
        assertNull(service.offerPanel);
        assertNull(service.pendingOffer);

        // With the expiry 60 s ahead, the panel is still open after 50 s, and after 70 s the timer
        // has hidden the offer.
        showOffer(System.currentTimeMillis() + 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNotNull(service.offerPanel);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(service.pendingOffer);
        assertEquals(List.of(service.bubble), Dart.windows(service));
    }

    @Test
    public void aDragSnapsTheBubbleToASideAndTheStartAfterGoingOfflineUsesIt() {
        DriverOverlayService service = showOffer(0);
        View bubble = service.bubble;
        int width = service.getResources().getDisplayMetrics().widthPixels;
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_MOVE, width - 40, 200);
        touch(bubble, MotionEvent.ACTION_UP, width - 40, 200);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // The drag ends 40 pixels from the right edge. The expected x is the width less dp(82),
        // which is the bubble's dp(72) plus dp(10).
        assertEquals(width - service.dp(82), params.x);
        SharedPreferences prefs = OverlayUtils.getPrefs(service);
        // The snapped position is also saved in the overlay prefs.
        assertEquals(params.x, prefs.getInt("bubble_x", -1));
        assertEquals(params.y, prefs.getInt("bubble_y", -1));
        assertEquals(List.of(bubble, service.offerPanel), Dart.windows(service));

        // Going offline destroys the service and removes both windows. Going back online builds a
        // new service, whose bubble must start at the saved position.
        dart.overlay("setOnline", Map.of("online", false));
        assertEquals(List.of(), Dart.windows(service));
        dart.overlay("setOnline", Map.of("online", true));
        params = (WindowManager.LayoutParams) dart.service().bubble.getLayoutParams();
        assertEquals(prefs.getInt("bubble_x", -1), params.x);
        assertEquals(prefs.getInt("bubble_y", -1), params.y);
    }

    @Test
    public void aTapOpensTheAppWithoutAnOfferAndTogglesThePanelWithOne() {
        View bubble = dart.service().bubble;
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // A one-pixel move still counts as a tap; with no offer, it opens MainActivity with the
        // openApp action.
        touch(bubble, MotionEvent.ACTION_UP, 11, 11);
        dart.deliver();
        assertEquals("openApp", ((Map<?, ?>) dart.overlay("getPendingAction", null).value).get("action"));

        DriverOverlayService service = showOffer(0);
        // With an offer, a tap closes the panel and the next tap opens it again.
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertNull(service.offerPanel);
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(service.offerPanel);
    }
}
