/*
 * Refunds a buy order after checking that the secret phrase, listing id and buying id are present.
 * It looks up the listing and the buy order, then calls Marketplace.refund with the optional
 * message to the buyer; the listing is only checked for existence and is not passed to refund.
 * Lookup exceptions come back as query_status bad with errorCode 9, and a missing listing or order
 * as NOT_FOUND.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.util.ApiUtil;
import dalbelix.market.BuyOrder;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;

public final class RejectPurchaseHandler extends ApiHandler {

    static final RejectPurchaseHandler instance = new RejectPurchaseHandler();

    private RejectPurchaseHandler() {
        super("listing_id", "buying_id", "messageToBuyer", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handleRequest(final HttpServletRequest req) {

        String secretPhrase;
        if ((secretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String listingId;
        if ((listingId = ApiUtil.emptyToNull(req.getParameter("listing_id"))) == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }
        String buyingId;
        if ((buyingId = ApiUtil.emptyToNull(req.getParameter("buying_id"))) == null) {
            return ErrorMessages.MISSING_BUYING;
        }
        // messageToBuyer is optional and may reach refund as null.
        String message = ApiUtil.emptyToNull(req.getParameter("messageToBuyer"));

        Marketplace market = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        Listing listing = null;
        try {
            listing = market.findListing(listingId);
        } catch (FailedException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
            return response;
        }
        if (listing == null) {
            return ErrorMessages.NOT_FOUND;
        }
        BuyOrder buy = null;
        try {
            // findBuyOrder is a static Marketplace method, unlike findListing, and reports failure
            // with OrderException rather than FailedException.
            buy = Marketplace.findBuyOrder(buyingId);
        } catch (OrderException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
            return response;
        }
        if (buy == null) {
            return ErrorMessages.NOT_FOUND;
        }
        String txId = null;
        try {
            txId = market.refund(buy, message, secretPhrase);
            response.put("query_status", "good");
            // The refund's transaction id is returned under the listing_id key.
            response.put("listing_id", txId);
        } catch (OrderException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }
        // txId is still null when refund threw or returned null; either way NOT_FOUND is returned
        // and the error fields set in the catch are not sent.
        if (txId == null) {
            return ErrorMessages.NOT_FOUND;
        }

        return response;
    }

}
