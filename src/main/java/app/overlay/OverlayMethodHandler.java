/*
 * Answers Flutter method-channel calls for the main activity, with kind 0 serving the
 * background-location request and any other kind serving the overlay calls. Each branch replies
 * through the MethodChannel result, either at once or, for the two permission requests, by parking
 * the result on the activity and answering nothing here. The overlay calls start the overlay
 * service with an action intent or read and change overlay state through OverlayUtils.
 */
package app.overlay;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.movenoww.movenoww_driver.DriverOverlayService;
import com.movenoww.movenoww_driver.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import util.OverlayUtils;

public final class OverlayMethodHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public OverlayMethodHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result methodResult) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(methodCall, "call");
                if (Intrinsics.areEqual(methodCall.method, "requestBackground")) {
                    int sdkInt = android.os.Build.VERSION.SDK_INT;
                    // Below API 29 there is no separate background location permission, so the
                    // answer is true without asking.
                    if (sdkInt < 29) {
                        methodResult.success(Boolean.TRUE);
                        return;
                    } else if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        methodResult.success(Boolean.TRUE);
                        return;
                    } else if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        // Only one background request may be outstanding: a stored result means an
                        // earlier call is still unanswered, and this call gets an error instead.
                        if (mainActivity.backgroundLocationResult != null) {
                            methodResult.error("permission_request_in_progress", "A background location permission request is already in progress.", null);
                            return;
                        }
                        // The result is kept on the activity and left unanswered here; request
                        // code 4107 tags the permission request.
                        mainActivity.backgroundLocationResult = methodResult;
                        ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 4107);
                        return;
                    } else {
                        // Background location can only be granted on top of fine or coarse
                        // location, so without either the reply is false and no request is made.
                        methodResult.success(Boolean.FALSE);
                        return;
                    }
                } else {
                    methodResult.notImplemented();
                    return;
                }
            default:
                MainActivity mainActivity2 = this.activity;
                Intrinsics.checkNotNullParameter(methodCall, "call");
                String str = methodCall.method;
                // A switch on a null String would throw NullPointerException, so a null method
                // name falls through to notImplemented.
                if (str != null) {
                    switch (str) {
                        case "hasPermission":
                            methodResult.success(Boolean.valueOf(OverlayUtils.canDrawOverlays(mainActivity2)));
                            return;
                        case "hideOffer":
                            // Replies true as soon as the intent is sent, without waiting for the
                            // service.
                            Intent intent = new Intent(mainActivity2, DriverOverlayService.class);
                            intent.setAction("com.movenoww.driver.overlay.HIDE_OFFER");
                            mainActivity2.startService(intent);
                            methodResult.success(Boolean.TRUE);
                            return;
                        case "openSettings":
                            mainActivity2.startActivity(OverlayUtils.overlaySettingsIntent(mainActivity2));
                            methodResult.success(Boolean.TRUE);
                            return;
                        case "requestPermission":
                            // Same single-request rule as the background branch: granted answers
                            // true, an outstanding result errors, otherwise the result is stored
                            // and the settings screen started with request code 4108.
                            if (OverlayUtils.canDrawOverlays(mainActivity2)) {
                                methodResult.success(Boolean.TRUE);
                                return;
                            } else if (mainActivity2.overlayPermissionResult != null) {
                                methodResult.error("permission_request_in_progress", "An overlay permission request is already in progress.", null);
                                return;
                            } else {
                                mainActivity2.overlayPermissionResult = methodResult;
                                mainActivity2.startActivityForResult(OverlayUtils.overlaySettingsIntent(mainActivity2), 4108);
                                return;
                            }
                        case "setOnline":
                            // Only a genuine Boolean true counts as online; a missing, false or
                            // non-boolean argument means offline.
                            boolean online = Intrinsics.areEqual(methodCall.argument("online"), Boolean.TRUE);
                            OverlayUtils.setOnline(mainActivity2, online);
                            // Going offline always reports true; going online reports whether
                            // overlays may be drawn, e.g. online with no overlay permission
                            // replies false.
                            methodResult.success(Boolean.valueOf(!online || OverlayUtils.canDrawOverlays(mainActivity2)));
                            return;
                        case "showOffer":
                            Object obj = methodCall.arguments;
                            // Non-map arguments, including null, become null and add no extras.
                            Map<Object, Object> map = obj instanceof Map ? (Map) obj : null;
                            // Without overlay permission nothing is sent, yet the reply is still
                            // true.
                            if (OverlayUtils.canDrawOverlays(mainActivity2)) {
                                Intent intent3 = new Intent(mainActivity2, DriverOverlayService.class);
                                intent3.setAction("com.movenoww.driver.overlay.SHOW_OFFER");
                                if (map != null) {
                                    for (Map.Entry<Object, Object> entry : map.entrySet()) {
                                        Object key = entry.getKey();
                                        Object value = entry.getValue();
                                        // Every non-null key and value is copied as a String extra
                                        // via toString, so numbers and nested values arrive as
                                        // text; null keys or values are dropped.
                                        if (key != null && value != null) {
                                            intent3.putExtra(key.toString(), value.toString());
                                        }
                                    }
                                }
                                mainActivity2.startService(intent3);
                            }
                            methodResult.success(Boolean.TRUE);
                            return;
                        case "getPendingAction":
                            // Replies with the current pending action, then clears it so a second
                            // call gets null, and removes the overlayAction and tripId extras from
                            // the activity's intent.
                            methodResult.success(mainActivity2.pendingAction);
                            mainActivity2.pendingAction = null;
                            Intent intent4 = mainActivity2.getIntent();
                            if (intent4 != null) {
                                intent4.removeExtra("overlayAction");
                            }
                            if (intent4 != null) {
                                intent4.removeExtra("tripId");
                                return;
                            }
                            return;
                        default:
                            break;
                    }
                }
                methodResult.notImplemented();
                return;
        }
    }
}
