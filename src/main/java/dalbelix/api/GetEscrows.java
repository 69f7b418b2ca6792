/*
 * Refreshes the marketplace state, then replies with the open escrow ids from the state that
 * copyState returns. A failed refresh gives error code 9 with the failure's message instead.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.market.FailedException;
import dalbelix.market.Marketplace;

/**
 * Returns the market's open escrow ids
 */
public final class GetEscrows extends ApiHandler {

    static final GetEscrows instance = new GetEscrows();

    private GetEscrows() {

    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {
        Marketplace marketplace = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        try {
            // Refreshing first makes the ids reflect the chain at request time.
            marketplace.refreshState();
        } catch (FailedException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        JSONArray escrows = new JSONArray();
        // The ids go into a JSONArray so that json-simple writes them as a JSON array.
        escrows.addAll(marketplace.copyState().openEscrowIds);
        response.put("escrows", escrows);
        response.put("query_status", "good");
        return response;
    }
}
