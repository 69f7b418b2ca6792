/*
 * Fetches all listings from the Marketplace and returns, as the items array, only those whose
 * start and end timestamps bracket the current MarketInfo timestamp. A FailedException from
 * getListings is returned at once as query_status bad with errorCode 9.
 */
package dalbelix.api;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.MarketInfo;
import dalbelix.market.Marketplace;

public final class ListingsHandler extends ApiHandler {

    static final ListingsHandler instance = new ListingsHandler();

    private ListingsHandler() {}

    @Override
    final JSONStreamAware handleRequest(final HttpServletRequest req) {
        Marketplace market = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();

        // The empty list is replaced by getListings on success and is never read on failure,
        // because the catch returns.
        List<Listing> listings = new ArrayList<>();
        try {
            listings = market.getListings();
        } catch (FailedException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
            return response;
        }

        JSONArray jsonListings = new JSONArray();
        for (Listing listing : listings) {
            // Null listings and listings missing either timestamp are skipped; both bounds are
            // inclusive, so a listing whose end equals now is still listed.
            if (listing != null && listing.endTimestamp != null && listing.startTimestamp != null) {
                // only listings that are active at the current time
                if (listing.endTimestamp >= MarketInfo.getTimestamp() &&
                        listing.startTimestamp <= MarketInfo.getTimestamp()) {
                    jsonListings.add(listing.toJson());
                }
            }
        }
        response.put("items", jsonListings);

        response.put("query_status", "good");
        return response;
    }

}
