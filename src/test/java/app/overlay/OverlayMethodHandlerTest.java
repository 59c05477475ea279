/*
 * Checks both channels' answers as the Flutter side sees them. It covers which methods each
 * channel knows, and how the background-location and overlay-permission requests hold their Result
 * until MainActivity gets the system's answer. It also checks how setOnline follows the
 * permission. Permissions and overlay access are set through Robolectric's shadows.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.movenoww.movenoww_driver.DriverOverlayService;
import com.movenoww.movenoww_driver.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayMethodHandlerTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    private static final String BACKGROUND = "android.permission.ACCESS_BACKGROUND_LOCATION";

    private final Dart dart = new Dart();

    private Dart.Answer background() {
        return dart.call(MainActivity.BACKGROUND_LOCATION_CHANNEL, "requestBackground", null);
    }

    @Test
    public void launchRegistersBothChannelsAndUnknownCallsAreNotImplemented() {
        // The activity must come from the launcher intent, as on a real start.
        assertTrue(dart.activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        // With nothing granted, both channels answer false. A method sent to the wrong channel, or
        // no method at all, is notImplemented.
        assertEquals("false", background().said);
        assertEquals("false", dart.overlay("hasPermission", null).said);
        assertEquals("notImplemented", dart.call(MainActivity.BACKGROUND_LOCATION_CHANNEL, "hasPermission", null).said);
        assertEquals("notImplemented", dart.overlay("requestBackground", null).said);
        assertEquals("notImplemented", dart.overlay(null, null).said);
    }

    @Test
    public void requestBackgroundAsksOnceAndAnswersFromThePermissionResult() {
        // With FINE granted, the handler asks the system for BACKGROUND instead of answering
        // false.
        shadowOf(dart.app).grantPermissions(FINE);
        Dart.Answer first = background();
        // Still unanswered: the Result waits for onRequestPermissionsResult.
        assertNull(first.said);
        assertEquals(BACKGROUND, shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions[0]);
        // A second request while the first waits is refused with an error.
        assertEquals("error permission_request_in_progress", background().said);

        // Request code 4106 leaves the call waiting; 4107 with -1, PERMISSION_DENIED, then answers
        // false.
        dart.activity.onRequestPermissionsResult(4106, new String[] {BACKGROUND}, new int[] {0});
        assertNull(first.said);
        dart.activity.onRequestPermissionsResult(4107, new String[] {BACKGROUND}, new int[] {-1});
        assertEquals("false", first.said);

        shadowOf(dart.app).grantPermissions(BACKGROUND);
        // Once BACKGROUND is granted, the answer is true at once, with no new request.
        assertEquals("true", background().said);
    }

    @Test
    public void requestPermissionWaitsForTheSettingsScreenAndRejectsASecondCall() {
        Dart.Answer first = dart.overlay("requestPermission", null);
        ShadowActivity.IntentForResult asked = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The overlay request opens the settings screen for a result, with code 4108.
        assertEquals(4108, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("error permission_request_in_progress", dart.overlay("requestPermission", null).said);

        ShadowSettings.setCanDrawOverlays(true);
        // The result code 0 is ignored; the answer comes from the permission now granted.
        shadowOf(dart.activity).receiveResult(asked.intent, 0, null);
        assertEquals("true", first.said);
        assertEquals("true", dart.overlay("hasPermission", null).said);
        // With the permission already held, requestPermission answers true at once.
        assertEquals("true", dart.overlay("requestPermission", null).said);
    }

    @Test
    public void openSettingsShowsThisPackagesOverlayScreen() {
        assertEquals("true", dart.overlay("openSettings", null).said);
        Intent intent = shadowOf(dart.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The data URI names this app's package, so the settings open on its own entry.
        assertEquals("package:com.movenoww.movenoww_driver", intent.getDataString());
    }

    @Test
    public void setOnlineRunsTheServiceOnlyWithPermission() {
        // Without overlay permission, the call answers false and starts nothing.
        assertEquals("false", dart.overlay("setOnline", Map.of("online", true)).said);
        assertNull(dart.service());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true", dart.overlay("setOnline", Map.of("online", true)).said);
        DriverOverlayService service = dart.service();
        assertNotNull(service.bubble);

        // "yes" is not a Boolean, so it counts as offline: the service is destroyed and its bubble
        // removed.
        assertEquals("true", dart.overlay("setOnline", Map.of("online", "yes")).said);
        assertNull(dart.service());
        assertNull(service.bubble);
    }
}
