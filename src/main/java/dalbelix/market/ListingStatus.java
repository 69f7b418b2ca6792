/*
 * Listing states; Listing.statusLabel turns each one into display text.
 */
package dalbelix.market;

public enum ListingStatus {
    UNKNOWN,
    ACTIVE,
    PENDING,
    SOLD,
    CANCEL
}
