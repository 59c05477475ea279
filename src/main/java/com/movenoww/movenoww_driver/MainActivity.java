/*
 * Hosts the Flutter engine and registers an OverlayMethodHandler on each of the
 * background-location and overlay channels. It answers the MethodChannel results left in
 * backgroundLocationResult and overlayPermissionResult once Android reports back. Intents from the
 * overlay service arrive in onCreate or onNewIntent, and their overlayAction and tripId are kept
 * in pendingAction.
 */
package com.movenoww.movenoww_driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.overlay.OverlayMethodHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import util.OverlayUtils;

/**
 * The launcher activity: registers the two channels and answers the permission requests that
 * OverlayMethodHandler holds, and keeps the action that the overlay opened it with.
 */
public class MainActivity extends FlutterActivity {
    public static final String BACKGROUND_LOCATION_CHANNEL = "app.overlay/background_location";
    public static final String OVERLAY_CHANNEL = "app.overlay/overlay";

    public MethodChannel.Result backgroundLocationResult;
    public MethodChannel.Result overlayPermissionResult;
    public Map<String, String> pendingAction;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor(), BACKGROUND_LOCATION_CHANNEL).setMethodCallHandler(new OverlayMethodHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor(), OVERLAY_CHANNEL).setMethodCallHandler(new OverlayMethodHandler(this, 1));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run configureFlutterEngine, so the channels exist before the
        // launch intent is read.
        readPendingAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent rather than the launch one.
        setIntent(intent);
        readPendingAction(intent);
    }

    private void readPendingAction(Intent intent) {
        // An intent without overlayAction leaves any earlier pendingAction in place; the stored
        // tripId may be null.
        String action = intent == null ? null : intent.getStringExtra("overlayAction");
        if (action != null) {
            Map<String, String> map = new HashMap<>();
            map.put("action", action);
            map.put("tripId", intent.getStringExtra("tripId"));
            pendingAction = map;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MethodChannel.Result result = backgroundLocationResult;
        if (requestCode == 4107 && result != null) {
            // The field is cleared before answering so a later callback cannot answer the same
            // Result twice; any other request code leaves it waiting. An empty grantResults, as
            // after a cancelled request, answers false.
            backgroundLocationResult = null;
            result.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MethodChannel.Result result = overlayPermissionResult;
        // resultCode is ignored; the permission is checked afresh when the settings screen
        // returns.
        if (requestCode == 4108 && result != null) {
            overlayPermissionResult = null;
            result.success(OverlayUtils.canDrawOverlays(this));
        }
    }
}
