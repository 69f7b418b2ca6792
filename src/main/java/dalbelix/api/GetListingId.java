/*
 * Cancels one of the caller's listings. The seller address is derived from the secret phrase, and
 * Marketplace.cancelListing is given the listing id, that address and the phrase. A good reply
 * returns the id cancelListing hands back under listing_id; an OrderException becomes a bad reply
 * with error code 9 and its message.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;

/**
 * Cancels a listing of the seller
 */
public final class GetListingId extends ApiHandler {

    static final GetListingId instance = new GetListingId();

    private GetListingId() {
        super("listing_id", "usersSecretPhrase");
    }

    @Override
    final JSONStreamAware handleRequest(final HttpServletRequest req) {

        String secretPhrase;
        if ((secretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"))) == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }

        String listingId;
        // Both parameters are checked, the secret first, so a request missing both is answered
        // MISSING_SECRET_PHRASE.
        if ((listingId = ApiUtil.emptyToNull(req.getParameter("listing_id"))) == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }
        byte[] publicKey = ByteUtils.getPublicKey(secretPhrase);
        // The seller passed on is always the phrase's own account, never one named in the request.
        String sellerId = ApiUtil.toRsAccount(ApiUtil.getAccountId(publicKey));

        Marketplace market = Marketplace.INSTANCE;
        JSONObject response = new JSONObject();
        try {
            String txId = market.cancelListing(listingId, sellerId, secretPhrase);
            response.put("query_status", "good");
            response.put("listing_id", txId);
        } catch (OrderException e) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", e.getMessage());
        }

        return response;
    }

}
