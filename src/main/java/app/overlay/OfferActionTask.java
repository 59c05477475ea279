/*
 * Deferred offer action run as a Kotlin Function0: kind 0 asks the service to open the main
 * activity with openOffer for the offer's trip id, and any other kind does so with acceptOffer.
 */
package app.overlay;

import com.movenoww.movenoww_driver.DriverOverlayService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OfferActionTask implements Function0 {
    public final int kind;
    public final OfferData offer;
    public final DriverOverlayService service;

    public OfferActionTask(DriverOverlayService driverOverlayService, OfferData offerData, int kind) {
        this.kind = kind;
        this.service = driverOverlayService;
        this.offer = offerData;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.service.openMainActivity("openOffer", this.offer.tripId);
                break;
            default:
                this.service.openMainActivity("acceptOffer", this.offer.tripId);
                break;
        }
        // Kotlin's Function0 requires a return value; Unit.INSTANCE is the no-result value.
        return Unit.INSTANCE;
    }
}
