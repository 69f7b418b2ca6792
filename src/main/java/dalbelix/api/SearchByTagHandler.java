/*
 * Lists every listing whose time window includes the current market timestamp, repeated once per
 * tag. handleRequest fetches all listings from Marketplace.INSTANCE, filters them, and emits one
 * JSON entry per non-null tag. A listing tagged a and b therefore appears twice, and one with no
 * tags does not appear.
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

/**
 * Returns active listings, one entry for each of their tags
 */
public final class SearchByTagHandler extends ApiHandler {

    static final SearchByTagHandler instance = new SearchByTagHandler();

    /**
     * Passes no parameter names, since this handler reads no request parameters.
     */
    private SearchByTagHandler() {

    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        Marketplace marketplace = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        List<Listing> listings = new ArrayList<Listing>();
        try {
            listings = marketplace.getListings();
        } catch (FailedException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        JSONArray groupListings = new JSONArray();
        for (Listing listing: listings) {
            if (listing == null) {
                continue;
            }
            // Listings without both timestamps are skipped rather than treated as open-ended.
            if (listing.endTimestamp == null || listing.startTimestamp == null) {
                continue;
            }
            // The window is inclusive at both ends: a listing is kept when startTimestamp <= now
            // <= endTimestamp.
            if (listing.endTimestamp < MarketInfo.getTimestamp() || listing.startTimestamp > MarketInfo.getTimestamp()) {
                continue;
            }
            for(String tag : listing.tags) {
                if (tag == null) {
                    continue;
                }
                // toJson is called once per tag so each entry is a separate object carrying its
                // own tag value.
                JSONObject listingJson = listing.toJson();
                listingJson.put("tag", tag);
                groupListings.add(listingJson);
            }
        }
        response.put("items", groupListings);
        response.put("query_status", "good");
        return response;
    }
}
