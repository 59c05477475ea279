/*
 * Immutable value holder for one ride offer, with field-by-field equality, a matching hash and a
 * readable string form. The three boxed fields may be null to mean absent, and equals tolerates
 * null in every reference field through Objects.equals.
 */
package app.overlay;

import java.util.Objects;

public final class OfferData {
    public final String tripId;
    public final String serviceLabel;
    public final String currency;
    public final double fare;
    public final String pickupAddress;
    public final String dropoffAddress;
    public final Double pickupDistanceMeters;
    public final Double tripDistanceKm;
    public final Integer etaMinutes;
    public final String paymentMethod;
    public final long expiresAtMillis;

    public OfferData(String tripId, String serviceLabel, String currency, double fare, String pickupAddress,
        String dropoffAddress, Double pickupDistanceMeters, Double tripDistanceKm, Integer etaMinutes,
        String paymentMethod, long expiresAtMillis) {
        this.tripId = tripId;
        this.serviceLabel = serviceLabel;
        this.currency = currency;
        this.fare = fare;
        this.pickupAddress = pickupAddress;
        this.dropoffAddress = dropoffAddress;
        this.pickupDistanceMeters = pickupDistanceMeters;
        this.tripDistanceKm = tripDistanceKm;
        this.etaMinutes = etaMinutes;
        this.paymentMethod = paymentMethod;
        this.expiresAtMillis = expiresAtMillis;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OfferData)) {
            return false;
        }
        OfferData offerData = (OfferData)obj;
        // Double.compare is used for fare, so NaN equals NaN and 0.0 differs from -0.0, keeping
        // equals consistent with Double.hashCode.
        return Objects.equals(this.tripId, offerData.tripId) && Objects.equals(this.serviceLabel, offerData.serviceLabel) && Objects.equals(this.currency, offerData.currency) && Double.compare(this.fare, offerData.fare) == 0 && Objects.equals(this.pickupAddress, offerData.pickupAddress) && Objects.equals(this.dropoffAddress, offerData.dropoffAddress) && Objects.equals(this.pickupDistanceMeters, offerData.pickupDistanceMeters) && Objects.equals(this.tripDistanceKm, offerData.tripDistanceKm) && Objects.equals(this.etaMinutes, offerData.etaMinutes) && Objects.equals(this.paymentMethod, offerData.paymentMethod) && this.expiresAtMillis == offerData.expiresAtMillis;
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold in field order; with two fields a and b it gives (a*31 + b)*31
        // before the next field is added, and int overflow wraps silently. The six String fields
        // are dereferenced directly, so hashCode throws NullPointerException if any of them is
        // null, even though equals accepts null there.
        int result = this.tripId.hashCode() * 31;
        result = (this.serviceLabel.hashCode() + result) * 31;
        result = (this.currency.hashCode() + result) * 31;
        result = (Double.hashCode(this.fare) + result) * 31;
        result = (this.pickupAddress.hashCode() + result) * 31;
        result = (this.dropoffAddress.hashCode() + result) * 31;
        // Only the three boxed fields are null-checked, each contributing 0 when absent.
        result = (result + (this.pickupDistanceMeters == null ? 0 : this.pickupDistanceMeters.hashCode())) * 31;
        result = (result + (this.tripDistanceKm == null ? 0 : this.tripDistanceKm.hashCode())) * 31;
        result = (result + (this.etaMinutes != null ? this.etaMinutes.hashCode() : 0)) * 31;
        result = (this.paymentMethod.hashCode() + result) * 31;
        // The last field is added without a final multiply.
        return Long.hashCode(this.expiresAtMillis) + result;
    }

    @Override
    public final String toString() {
        // Prints every field in declaration order; null fields appear as the text null.
        return "OfferData(tripId=" + this.tripId + ", serviceLabel=" + this.serviceLabel + ", currency=" + this.currency + ", fare=" + this.fare + ", pickupAddress=" + this.pickupAddress + ", dropoffAddress=" + this.dropoffAddress + ", pickupDistanceMeters=" + this.pickupDistanceMeters + ", tripDistanceKm=" + this.tripDistanceKm + ", etaMinutes=" + this.etaMinutes + ", paymentMethod=" + this.paymentMethod + ", expiresAtMillis=" + this.expiresAtMillis + ")";
    }
}
