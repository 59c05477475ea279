/*
 * Drives the app under Robolectric as the Flutter side would. It builds MainActivity from the
 * launcher intent, sends method calls through the engine's messenger, and collects each reply in
 * an Answer. The app reacts to calls by starting or stopping DriverOverlayService and by starting
 * MainActivity, so every call ends with deliver(). deliver() turns the intents Robolectric
 * recorded into service lifecycle calls and onNewIntent. The service's windows are read back from
 * the shadow WindowManager for assertions.
 */
package app.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.movenoww.movenoww_driver.DriverOverlayService;
import com.movenoww.movenoww_driver.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the Dart side: launches the app from its launcher intent, calls the channels that
 * MainActivity registered, and hands the intents that the app starts on as Android would.
 */
final class Dart {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    ServiceController<DriverOverlayService> service;

    Dart() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so configureFlutterEngine has registered both
        // channels by the time the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        // The messenger answers synchronously, so the Answer is already filled before deliver()
        // runs, or left empty for a call the app holds.
        activity.getFlutterEngine().getDartExecutor().send(channel, new MethodCall(method, arguments), answer);
        deliver();
        return answer;
    }

    Answer overlay(String method, Object arguments) {
        return call(MainActivity.OVERLAY_CHANNEL, method, arguments);
    }

    DriverOverlayService service() {
        return service == null ? null : service.get();
    }

    /** The overlay windows, in the order they were added; the activity's own window is left out. */
    static List<View> windows(DriverOverlayService service) {
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
        // Keeps only TYPE_APPLICATION_OVERLAY windows, so the service's windows are found only
        // when the SDK under test is 26 or higher, where the service uses that type.
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    /** The texts that a window shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** Starts, stops and brings up what the app asked for; other activities stay queued. */
    void deliver() {
        ShadowApplication shadow = shadowOf(app);
        // At most one recorded stop is consumed per call, and it is ignored when no service runs.
        if (shadow.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            if (service == null) {
                // The controller is created once and reused, as Android keeps one service instance
                // across repeated starts.
                service = Robolectric.buildService(DriverOverlayService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        Intent next = shadow.peekNextStartedActivity();
        if (next != null && new ComponentName(app, MainActivity.class).equals(next.getComponent())) {
            // Only MainActivity intents are consumed and sent to onNewIntent; others, such as the
            // settings screen, stay queued for the test to inspect.
            controller.newIntent(shadow.getNextStartedActivity());
        }
    }

    static final class Answer implements MethodChannel.Result {
        /**
         * said stays null while a call is unanswered; value is set only by success.
         */
        String said;
        Object value;

        @Override
        public void success(Object result) {
            value = result;
            said = String.valueOf(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            said = "error " + errorCode;
        }

        @Override
        public void notImplemented() {
            said = "notImplemented";
        }
    }
}
