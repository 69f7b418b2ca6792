/*
 * Returns one listing's JSON together with counts of its pending and purchased orders. Unlike the
 * pending search it needs no secret phrase, and a failure while counting does not fail the
 * request.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.util.ApiUtil;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;

/**
 * Returns item properties
 */
public final class SearchSingleItemHandler extends ApiHandler {

    static final SearchSingleItemHandler instance = new SearchSingleItemHandler();

    private SearchSingleItemHandler() {
        super("listing_id");
    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {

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

        // Counts default to 0. If countPendingBuyings throws, both stay 0; if only
        // countPurchasedBuyings throws, the pending count is kept and sold_count is 0.
        int pendingCount = 0, soldCount = 0;
        try {
            pendingCount = marketplace.countPendingBuyings(listing);
            soldCount = marketplace.countPurchasedBuyings(listing);
        } catch (OrderException failure) {
        }

        try {
            // If toJson throws, the empty object created above receives the error fields instead.
            response = listing.toJson();
            response.put("pending_count", pendingCount);
            response.put("sold_count", soldCount);
            response.put("query_status", "good");
        } catch (Exception ex) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", ex.getMessage());
        }

        return response;
    }
}
