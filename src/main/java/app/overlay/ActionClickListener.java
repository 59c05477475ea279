/*
 * Dispatches a view click on kind: kind 0 calls hideOffer on the target as the overlay service,
 * and any other kind invokes the target as a Kotlin Function0.
 */
package app.overlay;

import android.view.View;

import com.movenoww.movenoww_driver.DriverOverlayService;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;

    public ActionClickListener(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    public final Object target;

    @Override
    public final void onClick(View view) {
        // The target's type must match kind, or the cast below throws ClassCastException.
        switch (this.kind) {
            case 0:
                DriverOverlayService driverOverlayService = (DriverOverlayService) this.target;
                driverOverlayService.hideOffer();
                return;
            default:
                Function0 action = (Function0) this.target;
                action.invoke();
                return;
        }
    }
}
