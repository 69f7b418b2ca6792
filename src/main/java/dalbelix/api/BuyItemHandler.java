/*
 * Places a buy order on an active listing for the account derived from the caller's secret phrase.
 * handleRequest checks parameters in order (secret phrase, listing id, price, quantity), loads the
 * listing through Marketplace.INSTANCE, builds a BuyOrder from the request and hands it to
 * createBuyOrder. Validation failures return shared ErrorMessages objects. Marketplace failures
 * return a query_status bad object with errorCode 9 and the exception message.
 */
package dalbelix.api;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

import dalbelix.Defaults;
import dalbelix.crypto.ByteUtils;
import dalbelix.util.ApiUtil;
import dalbelix.market.BuyOrder;
import dalbelix.market.FailedException;
import dalbelix.market.Listing;
import dalbelix.market.ListingStatus;
import dalbelix.market.Marketplace;
import dalbelix.market.OrderException;

/**
 * Buys an item
 */
public final class BuyItemHandler extends ApiHandler {

    static final BuyItemHandler instance = new BuyItemHandler();

    private BuyItemHandler() {
        super("peer_ip", "listing_id", "finalPrice", "shippingMethod", "shippingAddress",
                "usersSecretPhrase", "message", "quantity");
    }

    @Override
    final JSONStreamAware handleRequest(HttpServletRequest req) {

        String usersSecretPhrase = ApiUtil.emptyToNull(req.getParameter("usersSecretPhrase"));
        if (usersSecretPhrase == null) {
            return ErrorMessages.MISSING_SECRET_PHRASE;
        }
        String listingId = ApiUtil.emptyToNull(req.getParameter("listing_id"));
        if (listingId == null) {
            return ErrorMessages.MISSING_LISTING_ID;
        }
        Long finalPrice = null;
        // The price must be a whole number: "12.5" or "abc" makes parseLong throw and returns
        // INVALID_PRICE, while an absent value reaches MISSING_PRICE below.
        String parValue = ApiUtil.emptyToNull(req.getParameter("finalPrice"));
        if (parValue != null) {
            try {
                finalPrice = Long.parseLong(parValue);
            } catch (RuntimeException re) {
                return ErrorMessages.INVALID_PRICE;
            }
        }
        if (finalPrice == null) {
            return ErrorMessages.MISSING_PRICE;
        } else if (finalPrice <= 0 || finalPrice > 100000000000000000L) {
            return ErrorMessages.PRICE_OUT_OF_RANGE;
        }
        Long quantity = 0L;
        // A missing or unparsable quantity becomes 0, and 0 then becomes 1, so omitting quantity
        // buys one item.
        parValue = ApiUtil.emptyToNull(req.getParameter("quantity"));
        if (parValue == null) {
            quantity = 0L;
        } else {
            try {
                quantity = Long.parseLong(parValue);
            } catch (RuntimeException re) {
                quantity = 0L;
            }
        }
        if (quantity == 0) {
            quantity = 1l;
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
        // Only an existing listing with status ACTIVE can be bought; any other status returns
        // LISTING_NOT_ACTIVE without creating an order.
        if (listing == null) {
            return ErrorMessages.LISTING_NOT_FOUND;
        } else if (listing.status != ListingStatus.ACTIVE) {
            return ErrorMessages.LISTING_NOT_ACTIVE;
        }
        // The buyer is identified by the secret phrase alone: public key, then numeric account id,
        // then its RS text form.
        byte[] publicKey = ByteUtils.getPublicKey(usersSecretPhrase);
        Long senderId = ApiUtil.getAccountId(publicKey);
        String buyerId = ApiUtil.toRsAccount(senderId);

        BuyOrder buying = new BuyOrder();
        buying.goodsId = listingId;
        buying.buyer = buyerId;
        buying.sellerId = listing.sellerId;
        buying.amount = finalPrice;
        buying.quantity = quantity;
        // Empty optional fields are stored as null rather than as empty strings.
        buying.message = ApiUtil.emptyToNull(req.getParameter("message"));
        buying.shippingMethod = ApiUtil.emptyToNull(req.getParameter("shippingMethod"));
        buying.shippingAddress = ApiUtil.emptyToNull(req.getParameter("shippingAddress"));
        buying.expireTime = Defaults.DEFAULT_EXPIRE_TIME;

        try {
            String orderId = marketplace.createBuyOrder(listing, buying, usersSecretPhrase);
            response.put("query_status", "good");
            // The id returned by createBuyOrder is sent back under the listing_id key.
            response.put("listing_id", orderId);
        } catch (OrderException failure) {
            response.put("query_status", "bad");
            response.put("errorCode", 9);
            response.put("errorDescription", failure.getMessage());
            return response;
        }
        return response;
    }
}
