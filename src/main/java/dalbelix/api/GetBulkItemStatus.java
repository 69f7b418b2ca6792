/*
 * Answers with the status of each listing the marketplace reports. Each listing is looked up again
 * by id and written as listing_id plus a readable item_status. A FailedException anywhere in the
 * loop replaces the whole answer with an error reply, so no partial list is sent.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.Marketplace;

/**
 * Returns the status of every listing
 */
public final class GetBulkItemStatus extends ApiHandler {

    static final GetBulkItemStatus instance = new GetBulkItemStatus();

    private GetBulkItemStatus() {

    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        Marketplace marketplace = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        JSONArray statuses = new JSONArray();
        try {
            for (Listing listing : marketplace.getListings()) {
                // Listings that findListing no longer returns are skipped, not reported.
                Listing found = marketplace.findListing(listing.listingId);
                if (found == null) {
                    continue;
                }
                JSONObject status = new JSONObject();
                status.put("listing_id", found.listingId);
                status.put("item_status", Listing.statusLabel(found.status));
                statuses.add(status);
            }
        } catch (FailedException failure) {
            // The error reply is built here, not taken from ErrorMessages, so that it can carry
            // the failure's own message under code 9.
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        response.put("items", statuses);
        response.put("query_status", "good");
        return response;
    }
}
