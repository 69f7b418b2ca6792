/*
 * Refreshes the marketplace state and, when that succeeds, answers with the market's identity,
 * version, fees, open and closed markets and news. Every value is read from the one object
 * copyState returns after the refresh. A FailedException during the refresh gives error code 9
 * with its message, and no state is sent.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.market.FailedException;
import dalbelix.market.MarketInfo;
import dalbelix.market.Marketplace;

/**
 * Returns the market's state: version, fees, open and closed markets, news
 */
public final class GetNodeStatus extends ApiHandler {

    static final GetNodeStatus instance = new GetNodeStatus();

    private GetNodeStatus() {

    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        Marketplace marketplace = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        try {
            marketplace.refreshState();
        } catch (FailedException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        // All the fields below come from this single object.
        MarketInfo state = marketplace.copyState();
        // Each collection is copied into a JSONArray so that json-simple writes it as a JSON
        // array.
        JSONArray openMarkets = new JSONArray();
        openMarkets.addAll(state.openMarkets);
        JSONArray closeMarkets = new JSONArray();
        closeMarkets.addAll(state.closeMarkets);
        JSONArray news = new JSONArray();
        news.addAll(state.news);
        response.put("marketId", state.marketId);
        response.put("marketVersion", state.marketVersion);
        response.put("transactionFee", state.transactionFee);
        response.put("defaultFee", state.defaultFee);
        response.put("doubleFee", state.doubleFee);
        response.put("openMarkets", openMarkets);
        response.put("closeMarkets", closeMarkets);
        response.put("news", news);
        response.put("query_status", "good");
        return response;
    }
}
