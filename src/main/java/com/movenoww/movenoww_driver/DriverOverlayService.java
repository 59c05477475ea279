/*
 * Draws the driver overlay as windows added straight to the WindowManager: a bubble that stays
 * while the service runs, and an offer panel placed beside it. Start commands drive it. Any start
 * other than HIDE_OFFER makes sure the bubble is shown, and SHOW_OFFER also parses the intent's
 * string extras into pendingOffer and opens the panel. A main-looper timer hides the offer at its
 * expiry time. bubbleParams is shared with the bubble's touch listener, so the panel is placed
 * from wherever the bubble currently sits, and openMainActivity hands actions back to
 * MainActivity.
 */
package com.movenoww.movenoww_driver;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.overlay.ActionClickListener;
import app.overlay.BubbleTouchListener;
import app.overlay.OfferActionTask;
import app.overlay.OfferData;

import util.OverlayUtils;

/**
 * The overlay service: while it runs it shows the floating bubble, and with a pending offer the
 * offer panel beside it.
 */
public class DriverOverlayService extends Service {
    public WindowManager windowManager;
    public OfferData pendingOffer;
    public View offerPanel;
    public View bubble;
    private WindowManager.LayoutParams bubbleParams;
    /**
     * Bound to the main looper so the expiry runs on the UI thread, where the window calls are
     * made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can find and cancel the pending expiry; a
     * fresh method reference each time would not match it.
     */
    private final Runnable expiry = this::hideOffer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a START_STICKY restart delivers, counts as a plain start and brings
        // back only the bubble, not the offer.
        String action = intent == null ? null : intent.getAction();
        if ("com.movenoww.driver.overlay.HIDE_OFFER".equals(action)) {
            hideOffer();
        } else {
            // The bubble goes first because showOfferPanel places the panel from bubbleParams.
            showBubble();
            if ("com.movenoww.driver.overlay.SHOW_OFFER".equals(action)) {
                showOffer(intent);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the expiry and removes the panel, then the bubble, so no window stays attached
        // once the service is gone.
        hideOffer();
        if (bubble != null) {
            windowManager.removeView(bubble);
            bubble = null;
        }
        super.onDestroy();
    }

    public int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.625, dp(72) is 189.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private WindowManager.LayoutParams overlayParams(int width, int height) {
        // TYPE_APPLICATION_OVERLAY exists from API 26, and older systems need TYPE_PHONE.
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. TOP|START gravity makes x
        // and y offsets from the top-left corner, which the placement arithmetic assumes.
        int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    private void showBubble() {
        // Repeated start commands must not add a second bubble window.
        if (bubble != null) {
            return;
        }
        SharedPreferences prefs = OverlayUtils.getPrefs(this);
        bubbleParams = overlayParams(dp(72), dp(72));
        // Read from the prefs so a restarted service puts the bubble back where it was last saved;
        // the defaults are dp(10) and dp(160).
        bubbleParams.x = prefs.getInt("bubble_x", dp(10));
        bubbleParams.y = prefs.getInt("bubble_y", dp(160));
        bubble = new View(this);
        bubble.setBackgroundResource(R.drawable.bubble);
        // The listener gets the very params object the window was added with, so any position it
        // stores there is what showOfferPanel later reads.
        bubble.setOnTouchListener(new BubbleTouchListener(this, bubbleParams));
        windowManager.addView(bubble, bubbleParams);
    }

    // The intent's extras are strings named as OfferData's fields; with no tripId there is no offer.
    private void showOffer(Intent intent) {
        String tripId = intent.getStringExtra("tripId");
        if (tripId == null) {
            return;
        }
        // number() gives null for a missing or unparsable extra; fare and expiry then fall back to
        // 0, and ETA to null. ETA is truncated, so "4.9" becomes 4 minutes.
        Double fare = number(intent, "fare");
        Double eta = number(intent, "etaMinutes");
        Double expires = number(intent, "expiresAtMillis");
        pendingOffer = new OfferData(tripId, text(intent, "serviceLabel"), text(intent, "currency"), fare == null ? 0 : fare,
            text(intent, "pickupAddress"), text(intent, "dropoffAddress"), number(intent, "pickupDistanceMeters"),
            number(intent, "tripDistanceKm"), eta == null ? null : eta.intValue(), text(intent, "paymentMethod"),
            expires == null ? 0 : expires.longValue());
        // An offer without an expiry time stays until it is hidden.
        handler.removeCallbacks(expiry);
        // The removeCallbacks just above stops an earlier offer's timer from hiding this one. An
        // expiry already past gives a negative delay, which Handler treats as zero, so the offer
        // hides on the next loop turn.
        if (pendingOffer.expiresAtMillis > 0) {
            handler.postDelayed(expiry, pendingOffer.expiresAtMillis - System.currentTimeMillis());
        }
        // Removing first makes a new offer replace the open panel instead of stacking a second
        // window.
        removeOfferPanel();
        showOfferPanel();
    }

    private static String text(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        // Missing text becomes "" rather than null, so line() never hides these fields; it shows
        // them empty.
        return value == null ? "" : value;
    }

    private static Double number(Intent intent, String key) {
        try {
            // Double.valueOf throws NullPointerException for an absent extra and
            // NumberFormatException for text such as "abc"; both are caught and give null.
            return Double.valueOf(intent.getStringExtra(key));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The panel opens beside the bubble, on the side of the screen that has room.
    public void showOfferPanel() {
        // Expects pendingOffer to be set and the bubble to be shown, since it reads both without
        // checks.
        OfferData offer = pendingOffer;
        View panel = LayoutInflater.from(this).inflate(R.layout.offer_panel, null);
        line(panel, R.id.service_label, offer.serviceLabel);
        line(panel, R.id.fare, getString(R.string.fare, offer.currency, offer.fare));
        line(panel, R.id.pickup_address, getString(R.string.pickup, offer.pickupAddress));
        line(panel, R.id.dropoff_address, getString(R.string.dropoff, offer.dropoffAddress));
        // Only the number fields can be null here, so theirs are the only lines that line() hides.
        line(panel, R.id.pickup_distance, offer.pickupDistanceMeters == null ? null : getString(R.string.pickup_distance, offer.pickupDistanceMeters));
        line(panel, R.id.trip_distance, offer.tripDistanceKm == null ? null : getString(R.string.trip_distance, offer.tripDistanceKm));
        line(panel, R.id.eta, offer.etaMinutes == null ? null : getString(R.string.eta, offer.etaMinutes));
        line(panel, R.id.payment_method, offer.paymentMethod);
        panel.findViewById(R.id.accept).setOnClickListener(new ActionClickListener(new OfferActionTask(this, offer, 1), 1));
        panel.findViewById(R.id.open).setOnClickListener(new ActionClickListener(new OfferActionTask(this, offer, 0), 1));
        panel.findViewById(R.id.dismiss).setOnClickListener(new ActionClickListener(this, 0));
        int width = dp(240);
        WindowManager.LayoutParams params = overlayParams(width, WindowManager.LayoutParams.WRAP_CONTENT);
        // Example at density 2 on a 1080-pixel-wide screen. A bubble at x 20 gives 20+72 < 540, so
        // it sits on the left half and the panel opens to its right, at x 164. A bubble at x 900
        // gives 972 ≥ 540, so the panel opens to its left, at max(0, 900-480) = 420.
        boolean left = bubbleParams.x + dp(36) < getResources().getDisplayMetrics().widthPixels / 2;
        params.x = left ? bubbleParams.x + dp(72) : Math.max(0, bubbleParams.x - width);
        params.y = bubbleParams.y;
        windowManager.addView(panel, params);
        offerPanel = panel;
    }

    private static void line(View panel, int id, String value) {
        TextView view = panel.findViewById(id);
        if (value == null) {
            // GONE, not INVISIBLE, so the hidden line takes no space in the panel.
            view.setVisibility(View.GONE);
        } else {
            view.setText(value);
        }
    }

    public void removeOfferPanel() {
        // Null-checked so that hideOffer and showOffer can call it when no panel is open.
        if (offerPanel != null) {
            windowManager.removeView(offerPanel);
            offerPanel = null;
        }
    }

    public void hideOffer() {
        handler.removeCallbacks(expiry);
        pendingOffer = null;
        removeOfferPanel();
    }

    public void openMainActivity(String action, String tripId) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service. SINGLE_TOP hands
        // the intent to a MainActivity already on top through onNewIntent, where the overlayAction
        // extra is read into pendingAction.
        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("overlayAction", action)
            .putExtra("tripId", tripId);
        startActivity(intent);
    }
}
