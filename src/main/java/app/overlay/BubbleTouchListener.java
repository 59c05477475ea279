/*
 * Drags, taps and edge-snaps a floating bubble window. DOWN records where the window and finger
 * start, MOVE moves the window only once the finger passes the touch slop, and UP is either a tap
 * or, after a drag, a snap to the nearer side that saves the position. The listener writes into
 * the shared layout params and pushes them through the service's window manager.
 */
package app.overlay;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.movenoww.movenoww_driver.DriverOverlayService;

import kotlin.jvm.internal.Intrinsics;

import util.OverlayUtils;

public final class BubbleTouchListener implements View.OnTouchListener {
    public final WindowManager.LayoutParams layoutParams;
    public final DriverOverlayService service;
    public final int touchSlop;
    public int startX;
    public int startY;
    public float startRawX = 0.0f;
    public float startRawY = 0.0f;
    /**
     * Set once a MOVE passes the slop and cleared only on DOWN; it tells a tap from a drag when
     * the gesture ends.
     */
    public boolean dragged = false;

    public BubbleTouchListener(DriverOverlayService driverOverlayService, WindowManager.LayoutParams layoutParams) {
        this.service = driverOverlayService;
        this.layoutParams = layoutParams;
        this.touchSlop = ViewConfiguration.get(driverOverlayService).getScaledTouchSlop();
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int touchSlop = this.touchSlop;
        WindowManager.LayoutParams params = this.layoutParams;
        DriverOverlayService driverOverlayService = this.service;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(motionEvent, "event");
        int actionMasked = motionEvent.getActionMasked();
        // Any action other than DOWN, UP, MOVE and CANCEL is left unconsumed.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_MOVE) {
                if (actionMasked != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                // Offsets from the DOWN point, truncated to whole pixels; for example a finger at
                // raw 512.8 after starting at 500.0 gives 12.
                int rawX = (int) (motionEvent.getRawX() - this.startRawX);
                int rawY = (int) (motionEvent.getRawY() - this.startRawY);
                if (Math.abs(rawX) > touchSlop || Math.abs(rawY) > touchSlop) {
                    this.dragged = true;
                }
                if (!this.dragged) {
                    return true;
                }
                DisplayMetrics displayMetrics = driverOverlayService.getResources().getDisplayMetrics();
                // Keeps x between 0 and the width less dp(72), and y between dp(24) and the height
                // less dp(104); the Math.max calls stop each upper bound falling below its lower
                // bound on a tiny display.
                params.x = OverlayUtils.clamp(this.startX + rawX, 0, Math.max(0, displayMetrics.widthPixels - driverOverlayService.dp(72)));
                params.y = OverlayUtils.clamp(this.startY + rawY, driverOverlayService.dp(24), Math.max(driverOverlayService.dp(24), displayMetrics.heightPixels - driverOverlayService.dp(104)));
                try {
                    driverOverlayService.windowManager.updateViewLayout(view, params);
                    return true;
                } catch (Exception unused) {
                    return false;
                }
            } else if (!this.dragged && actionMasked == MotionEvent.ACTION_UP) {
                // A DOWN/UP pair without a drag is a tap: with no pending offer it opens the main
                // activity with openApp, otherwise it shows the offer panel if none is shown and
                // removes it if one is.
                if (driverOverlayService.pendingOffer == null) {
                    driverOverlayService.openMainActivity("openApp", null);
                    return true;
                } else if (driverOverlayService.offerPanel == null) {
                    driverOverlayService.showOfferPanel();
                    return true;
                } else {
                    driverOverlayService.removeOfferPanel();
                    return true;
                }
            }
            // Reached by UP after a drag and by CANCEL; a CANCEL without a drag changes nothing
            // and still consumes the event.
            if (this.dragged) {
                DisplayMetrics displayMetrics2 = driverOverlayService.getResources().getDisplayMetrics();
                int bubbleX = params.x;
                // dp(36) is half the dp(72) kept clear on the right while dragging, so the test
                // uses the bubble's middle; e.g. a middle at 400 on a 1080-pixel screen is under
                // 540 and goes to dp(10) from the left.
                int centerX = bubbleX + driverOverlayService.dp(36);
                int screenWidth = displayMetrics2.widthPixels;
                // Snap the bubble to the nearest horizontal edge
                if (centerX < screenWidth / 2) {
                    bubbleX = driverOverlayService.dp(10);
                } else {
                    bubbleX = Math.max(0, screenWidth - driverOverlayService.dp(82));
                }
                params.x = bubbleX;
                OverlayUtils.getPrefs(driverOverlayService).edit().putInt("bubble_x", params.x).putInt("bubble_y", params.y).apply();
                try {
                    driverOverlayService.windowManager.updateViewLayout(view, params);
                } catch (Exception unused2) {
                }
                if (driverOverlayService.offerPanel != null) {
                    driverOverlayService.removeOfferPanel();
                    driverOverlayService.showOfferPanel();
                }
            }
            return true;
        }
        this.startX = params.x;
        this.startY = params.y;
        this.startRawX = motionEvent.getRawX();
        this.startRawY = motionEvent.getRawY();
        this.dragged = false;
        return true;
    }
}
