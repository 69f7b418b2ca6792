/*
 * Reports the pending orders of one listing as found with the caller's secret phrase.
 * handleRequest loads the listing and asks Marketplace.INSTANCE for its pending orders using that
 * phrase. It returns the listing's JSON extended with the first pending order's details and the
 * pending count. When there are none, query_status reflects the listing's status instead, so
 * callers can tell available, sold and canceled apart.
 */
package dalbelix.api;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.util.ApiUtil;
import dalbelix.market.BuyOrder;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.ListingStatus;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;

/**
 * Returns a listing if it has unfinalized orders
 */
public final class SearchPendingItemHandler extends ApiHandler {

    static final SearchPendingItemHandler instance = new SearchPendingItemHandler();

    private SearchPendingItemHandler() {
        super("listing_id", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {

        // Both parameters are checked before any marketplace call; the phrase is required because
        // the pending orders are looked up with it.
        String usersSecretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"));
        if (usersSecretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }
        String listingId = ApiUtil.emptyToNull(req.getParameter("listing_id"));
        if (listingId == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }

        Marketplace marketplace = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        Listing listing;
        try {
            listing = marketplace.findListing(listingId);
        } catch (FailedException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        if (listing == null) {
            return ErrorMessages.LISTING_NOT_FOUND;
        }

        List<BuyOrder> buyings;
        try {
            buyings = marketplace.searchPendingBuyings(listing, usersSecretPhrase);
        } catch (OrderException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }

        try {
            // The listing JSON becomes the response object; if toJson throws, the earlier empty
            // object receives the error fields instead.
            response = listing.toJson();
            if (buyings.size() > 0) {
                // Only the first pending order is described, e.g. with three pending orders the
                // reply shows the first one's buyer and amount with pending_count 3. A null first
                // entry still gives query_status good.
                BuyOrder buying = buyings.get(0);
                if (buying != null) {
                    response.put("buying_id", buying.buyingId);
                    response.put("buyer_id", buying.buyer);
                    // Amounts and timestamps are sent as unsigned decimal strings.
                    response.put("receivedAmount", ApiUtil.toUnsignedString(buying.amount));
                    response.put("sold_timestamp", ApiUtil.toUnsignedString(buying.timestamp));
                    response.put("message", ApiUtil.toJsonString(buying.message));
                    response.put("selectedShippingMethod", ApiUtil.toJsonString(buying.shippingMethod));
                    response.put("shippingAddress", ApiUtil.toJsonString(buying.shippingAddress));
                }
                response.put("query_status", "good");
                response.put("pending_count", buyings.size());

            } else {
                // Any status other than ACTIVE, SOLD and CANCEL reports no_pending.
                if (listing.status == ListingStatus.ACTIVE) {
                    response.put("query_status", "available");
                } else if (listing.status == ListingStatus.SOLD) {
                    response.put("query_status", "sold");
                } else if (listing.status == ListingStatus.CANCEL) {
                    response.put("query_status", "canceled");
                } else {
                    response.put("query_status", "no_pending");
                }
                response.put("pending_count", 0);
            }
        } catch (Exception ex) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", ex.getMessage());
        }

        return response;
    }
}
